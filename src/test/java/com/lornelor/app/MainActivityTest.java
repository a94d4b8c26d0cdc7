/*
 * Drives MainActivity through its page bridge as the page would, and checks each answer the
 * WebView receives. Each test starts the activity under Robolectric, hands a call to the "ivpn"
 * object, and polls until the WebView's last script is window.__ivpnDone for that call's id;
 * result then cuts the JSON out of that script. The tests cover page loading, VPN state, settings
 * screens, the permission flow for connect, the checks and networks lists, and the SERVER extra.
 */
package com.lornelor.app;

import static com.lornelor.app.AndroidSide.answer;
import static com.lornelor.app.AndroidSide.answered;
import static com.lornelor.app.AndroidSide.call;
import static com.lornelor.app.AndroidSide.deliver;
import static com.lornelor.app.AndroidSide.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.LinkAddress;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.webkit.WebResourceRequest;

import app.keys.VpnBridge;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.security.Security;

import keystore.AndroidKeyStoreStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup runs create, start and resume, so on return the page is loaded and the bridge
     * registered.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    // The answer's JSON text: the script's third argument.
    private static String result(String script) {
        // Skips the six characters of ",null," that close the error slot and drops the final
        // parenthesis; window.__ivpnDone(3,null,{"a":1}) gives {"a":1}. It expects a null error
        // argument.
        return script.substring(script.indexOf(",null,") + 6, script.length() - 1);
    }

    @Test
    public void startLoadsThePageWithTheBridgeAndRefusesNavigation() throws Exception {
        MainActivity activity = start(new Intent().putExtra("com.lornelor.app.VIEW", "activity"));
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("file:///android_asset/index.html#activity", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("ivpn") instanceof VpnBridge);
        // A proxy answering null to every method serves as the request; the client must still
        // refuse it.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> null);
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, request));
        // The window must not fit system windows, which MainActivity turns off on Android R and
        // later.
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        String page = new String(activity.getAssets().open("index.html").readAllBytes());
        // The asset page must define the answer hook and the refreshProfiles function that the
        // server script calls.
        assertTrue(page.contains("window.__ivpnDone") && page.contains("function refreshProfiles"));
    }

    @Test
    public void vpnStateIsRecordedWhileTheServiceRuns() throws Exception {
        MainActivity activity = start(new Intent());
        // Before the service runs, the VPN state is unknown; once the service is created it is
        // known, with neither always-on nor lockdown.
        assertEquals("{\"known\":false,\"always_on\":false,\"lockdown\":false}",
                result(answer(activity, call(activity, "android.vpn", ""))));
        Robolectric.buildService(LorneLorService.class).create();
        try {
            assertEquals("{\"known\":true,\"always_on\":false,\"lockdown\":false}",
                    result(answer(activity, call(activity, "android.vpn", ""))));
        } finally {
            // Ends the service through its own onDestroy, so the static instance and the session
            // mark are cleared.
            LorneLorService.instance.onDestroy();
        }
    }

    @Test
    public void settingsScreensOpenAndAnswerNull() throws Exception {
        MainActivity activity = start(new Intent());
        // Both settings calls answer null and open a settings screen; the install one targets this
        // package.
        assertEquals("null", result(answer(activity, call(activity, "android.vpnsettings", ""))));
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("null", result(answer(activity, call(activity, "android.installsettings", ""))));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, install.getAction());
        assertEquals("package:com.lornelor.app", install.getDataString());
    }

    @Test
    public void connectAsksForThePermissionFirstAndEngineErrorsReachThePage() throws Exception {
        MainActivity activity = start(new Intent());
        // A null prepare result means the permission is given, so connect runs at once and answers
        // the engine's state.
        ShadowVpnService.setPrepareResult(null);
        JSONObject state = new JSONObject(result(answer(activity, call(activity, "connect", "home"))));
        assertEquals("home", state.getString("profile"));
        assertTrue(state.getBoolean("up"));

        Intent dialog = new Intent("android.net.vpn.PREPARE");
        ShadowVpnService.setPrepareResult(dialog);
        // With a dialog to show, the call stays unanswered until the dialog's result comes back:
        // OK runs the connect, and cancel answers the error text.
        for (int resultCode : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            int id = call(activity, "connect", "work");
            ShadowActivity.IntentForResult asked = until(() -> shadowOf(activity).getNextStartedActivityForResult());
            // Request code 1 is the only code onActivityResult accepts.
            assertEquals(1, asked.requestCode);
            assertEquals(dialog, asked.intent);
            assertNull(answered(activity, id));
            shadowOf(activity).receiveResult(dialog, resultCode, null);
            String script = answer(activity, id);
            if (resultCode == Activity.RESULT_OK) {
                assertEquals("work", new JSONObject(result(script)).getString("profile"));
            } else {
                assertEquals("window.__ivpnDone(" + id + ",\"VPN permission was not given\",null)", script);
            }
        }

        ShadowVpnService.setPrepareResult(null);
        // An empty profile and an unknown method both answer as errors in the second argument,
        // with null as the result.
        int id = call(activity, "connect", "");
        assertEquals("window.__ivpnDone(" + id + ",\"no profile given\",null)", answer(activity, id));
        id = call(activity, "nope", "");
        assertEquals("window.__ivpnDone(" + id + ",\"unknown method: nope\",null)", answer(activity, id));
    }

    @Test
    public void checksListKeyProtectionNetworkAndSettings() throws Exception {
        MainActivity activity = start(new Intent());
        deliver(100, NetworkCapabilities.TRANSPORT_WIFI, false, new LinkAddress("192.0.2.10/24"));
        // Without the AndroidKeyStore provider the key-protection check fails; with it the check
        // passes with KeystoreSealer's description.
        Security.removeProvider("AndroidKeyStore");
        JSONArray checks = new JSONArray(result(answer(activity, call(activity, "android.checks", ""))));
        assertEquals(5, checks.length());
        assertEquals("Key protection", checks.getJSONObject(1).getString("name"));
        assertFalse(checks.getJSONObject(1).getBoolean("ok"));

        Security.addProvider(new AndroidKeyStoreStandIn());
        try {
            checks = new JSONArray(result(answer(activity, call(activity, "android.checks", ""))));
        } finally {
            // Removed again so the provider is not left registered once the test is done.
            Security.removeProvider("AndroidKeyStore");
        }
        assertEquals("VPN permission", checks.getJSONObject(0).getString("name"));
        assertTrue(checks.getJSONObject(1).getBoolean("ok"));
        assertEquals("AES key held by the Android Keystore", checks.getJSONObject(1).getString("detail"));
        // Network 100 was delivered unvalidated, which the check reports as "without internet
        // access yet".
        assertEquals("Wi-Fi, without internet access yet", checks.getJSONObject(2).getString("detail"));
        assertEquals("Always-on VPN", checks.getJSONObject(3).getString("name"));
        assertEquals("Installing updates", checks.getJSONObject(4).getString("name"));
    }

    @Test
    public void networksListWifiAndEthernetWithThePrimaryMarked() throws Exception {
        MainActivity activity = start(new Intent());
        // Cellular is left out of the list; only Wi-Fi and Ethernet appear, and the validated
        // Wi-Fi is primary over the unvalidated Ethernet.
        deliver(101, NetworkCapabilities.TRANSPORT_CELLULAR, true, new LinkAddress("203.0.113.5/32"));
        deliver(102, NetworkCapabilities.TRANSPORT_ETHERNET, false, new LinkAddress("198.51.100.7/24"));
        deliver(103, NetworkCapabilities.TRANSPORT_WIFI, true, new LinkAddress("192.0.2.10/24"),
                new LinkAddress(InetAddress.getByName("fe80::1%1"), 64));
        JSONArray networks = new JSONArray(result(answer(activity, call(activity, "android.networks", ""))));
        assertEquals(2, networks.length());
        for (int i = 0; i < 2; i++) {
            JSONObject network = networks.getJSONObject(i);
            if (network.getBoolean("wireless")) {
                assertEquals("Wi-Fi", network.getString("name"));
                assertTrue(network.getBoolean("primary"));
                assertEquals("192.0.2.10/24", network.getJSONArray("prefixes").getString(0));
                // The link-local address shows without its scope and in full uncompressed form.
                assertEquals("fe80:0:0:0:0:0:0:1/64", network.getJSONArray("prefixes").getString(1));
            } else {
                assertEquals("Ethernet", network.getString("name"));
                assertFalse(network.getBoolean("primary"));
                assertEquals("198.51.100.7/24", network.getJSONArray("prefixes").getString(0));
            }
        }
    }

    @Test
    public void serverExtraSetsTheEngineServerAndRefreshesProfiles() throws Exception {
        MainActivity activity = start(new Intent().putExtra("com.lornelor.app.SERVER", "nl-1"));
        // An effectively final copy for the lambda, since activity is reassigned below.
        MainActivity started = activity;
        assertEquals("typeof refreshProfiles==='function'&&refreshProfiles()",
                until(() -> shadowOf(started.webView).getLastEvaluatedJavascript()));
        assertEquals("nl-1", new JSONObject(result(answer(activity, call(activity, "status", "")))).getString("server"));

        // An empty SERVER extra shows a toast, runs no script and leaves the earlier server in
        // place, because the engine's server outlives the activity.
        activity = start(new Intent().putExtra("com.lornelor.app.SERVER", ""));
        assertEquals("The server was not set: no server given", until(ShadowToast::getTextOfLatestToast));
        assertNull(shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertEquals("nl-1", new JSONObject(result(answer(activity, call(activity, "status", "")))).getString("server"));
    }
}
