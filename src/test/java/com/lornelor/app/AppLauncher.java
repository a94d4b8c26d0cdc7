/*
 * Runs the app once under Robolectric, steered by system properties, and prints what happens. It
 * gives the app a Wi-Fi network and a keystore provider, launches MainActivity with optional view
 * and server extras, and may start the service as Android does for always-on VPN. It then plays
 * each line of the calls file on the page's bridge. While it waits for each answer, it also
 * reports any screen the app opens, feeding the VPN dialog's result back when vpn-dialog is set.
 */
package com.lornelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.LinkAddress;
import android.net.NetworkCapabilities;
import android.net.VpnService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;

import keystore.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

// The start command (see README.md): Robolectric is the app's host, and this class does
// Android's part and no more. It asserts nothing: it prints what the app did.
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // Adds a provider under the AndroidKeyStore name so KeystoreSealer finds a key store.
        Security.addProvider(new AndroidKeyStoreStandIn());
        // A validated Wi-Fi network with one IPv4 and one IPv6 address, so the app sees a network
        // before the page starts.
        AndroidSide.deliver(1, NetworkCapabilities.TRANSPORT_WIFI, true,
                new LinkAddress("192.0.2.10/24"), new LinkAddress("2001:db8::10/64"));
        // With -Dvpn-dialog the VPN permission is not given yet, and Android would ask.
        String dialogAnswer = System.getProperty("vpn-dialog");
        Intent dialog = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
        // A null prepare result means the permission is already given; the dialog intent makes
        // connect ask first.
        ShadowVpnService.setPrepareResult(dialogAnswer == null ? null : dialog);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("view") != null) launch.putExtra("com.lornelor.app.VIEW", System.getProperty("view"));
        if (System.getProperty("server") != null) launch.putExtra("com.lornelor.app.SERVER", System.getProperty("server"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("page: " + shadowOf(activity.webView).getLastLoadedUrl());
        if (System.getProperty("always-on") != null) {
            // The SERVICE_INTERFACE action is what LorneLorService treats as a start by Android
            // itself.
            Robolectric.buildService(LorneLorService.class, new Intent(VpnService.SERVICE_INTERFACE))
                    .create().startCommand(0, 1);
            System.out.println("service: started by Android for always-on VPN");
        }
        if (System.getProperty("server") != null) {
            System.out.println("page runs: " + AndroidSide.until(() -> shadowOf(activity.webView).getLastEvaluatedJavascript()));
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }

        String calls = System.getProperty("calls");
        for (String line : calls == null ? java.util.List.<String>of() : Files.readAllLines(Paths.get(calls))) {
            if (line.isBlank()) continue;
            // Each non-blank line is a method name, then optionally a space and its params;
            // "connect home" calls connect with params "home", and "status" calls status with "".
            String[] call = line.trim().split(" ", 2);
            int id = AndroidSide.call(activity, call[0], call.length > 1 ? call[1] : "");
            System.out.println("call " + id + ": " + line.trim());
            String answer = AndroidSide.until(() -> {
                // Drains every screen started for a result since the last poll, so none stays
                // queued unanswered.
                for (ShadowActivity.IntentForResult screen; (screen = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                    Intent intent = screen.intent;
                    System.out.println("screen: " + (intent.getAction() != null ? intent.getAction() : intent.getComponent().flattenToShortString()));
                    // Request code 1 is the VPN-permission dialog; with vpn-dialog=ok the prepare
                    // result is cleared first so the permission counts as given, and any other
                    // value cancels.
                    if (screen.requestCode == 1 && dialogAnswer != null) {
                        boolean ok = dialogAnswer.equals("ok");
                        if (ok) ShadowVpnService.setPrepareResult(null);
                        System.out.println("dialog: " + (ok ? "ok" : "cancel"));
                        shadowOf(activity).receiveResult(intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                    }
                }
                return AndroidSide.answered(activity, id);
            });
            System.out.println("page gets: " + (answer == null ? "no answer within five seconds" : answer));
        }
    }
}
