package com.lornelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import app.keys.VpnBridge;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

// Android's side for the tests and the start command: it delivers networks to the app and
// plays the page's calls on the bridge.
final class AndroidSide {
    private static final AtomicInteger ids = new AtomicInteger();

    // Delivers a network with internet access and the given addresses to every callback the
    // app registered.
    static Network deliver(int netId, int transport, boolean validated, LinkAddress... addresses) {
        Network network = ShadowNetwork.newInstance(netId);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        LinkProperties props = new LinkProperties();
        for (LinkAddress address : addresses) props.addLinkAddress(address);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, caps);
            callback.onLinkPropertiesChanged(network, props);
        }
        return network;
    }

    // Hands a call to the page's "ivpn" object, as the page does; answers the call's id.
    static int call(MainActivity activity, String method, String params) {
        int id = ids.incrementAndGet();
        ((VpnBridge) shadowOf(activity.webView).getJavascriptInterface("ivpn")).call(id, method, params);
        return id;
    }

    // Idles the main looper until the step answers something, at most five seconds; null when it
    // never does.
    static <T> T until(Callable<T> step) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = step.call();
            if (value != null) return value;
            Thread.sleep(10);
        }
        return null;
    }

    // The script that gave the page the call's answer, when it is the last one the WebView ran.
    static String answered(MainActivity activity, int id) {
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        return script != null && script.startsWith("window.__ivpnDone(" + id + ",") ? script : null;
    }

    // The script that gives the page the call's answer; null when none comes within five seconds.
    static String answer(MainActivity activity, int id) throws Exception {
        return until(() -> answered(activity, id));
    }
}
