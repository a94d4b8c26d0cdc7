/*
 * Builds the JSON list of checks the page shows, posts a notification for a new version, and
 * closes a resource so a close failure never hides an earlier error. buildReport appends five
 * checks through addCheck in a fixed order: VPN consent, a Keystore round trip, the primary
 * network, the stored always-on flags and the install-packages permission.
 */
package app.keys;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;

import com.lornelor.app.ImperialApp;
import com.lornelor.app.MainActivity;
import com.lornelor.app.R;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The settings page's list of checks, the update notification, and
// closing a resource while keeping the first error.
public abstract class Diagnostics {
    /**
     * Does nothing when resource is null. Without an earlier error a close failure propagates; with
     * one, the close error is attached to it as suppressed and swallowed, so the first error wins.
     */
    public static final void closeWithSuppressed(Closeable resource, Throwable caught) throws IOException, IllegalAccessException, InvocationTargetException {
        if (resource == null) return;
        if (caught == null) {
            // With no earlier error there is nothing to attach a close failure to, so it reaches
            // the caller as is.
            resource.close();
            return;
        }
        // Every Throwable from close is caught, Errors included, so none of them can replace
        // caught.
        try {
            resource.close();
        } catch (Throwable close) {
            // Throwable.addSuppressed throws IllegalArgumentException when asked to suppress
            // itself, so a close that rethrows caught itself is left alone.
            if (caught != close) {
                Integer api = e.a_2.a;
                if (api != null && api < Build.VERSION_CODES.KITKAT) {
                    Method add = d.a_2.a; // before API 19, through reflection
                    if (add != null) {
                        // A reflective failure here comes out as IllegalAccessException or
                        // InvocationTargetException, which is why the method declares them.
                        add.invoke(caught, close);
                    }
                } else {
                    caught.addSuppressed(close);
                }
            }
        }
    }

    /**
     * Returns the array's text, e.g. [{"name":"VPN permission","ok":true,"detail":"Given"}, ...]
     * with five entries; a failed check only sets its ok to false.
     */
    public static String buildReport(ImperialApp app, KeystoreSealer sealer) throws JSONException {
        Intrinsics.checkNotNullParameter(app, "app");
        Intrinsics.checkNotNullParameter(sealer, "sealer");
        JSONArray checks = new JSONArray();

        // VpnService.prepare returns null once the user has consented to this app's VPN, and the
        // consent Intent otherwise.
        boolean vpnAllowed = VpnService.prepare(app) == null;
        addCheck(checks, "VPN permission", vpnAllowed, vpnAllowed
                ? "Given"
                : "Not given yet: Android asks the first time you connect");

        // A functional "did the Keystore hand back what it was given" check.
        try {
            // Fresh random bytes each time make this a real round trip: seal then unseal must
            // return exactly these 32 bytes.
            byte[] probe = new byte[32];
            new SecureRandom().nextBytes(probe);
            boolean sealed = Arrays.equals(sealer.unseal(sealer.seal(probe)), probe);
            addCheck(checks, "Key protection", sealed, sealed
                    ? KeystoreSealer.describeProtection()
                    : "The Keystore gave back something else");
        } catch (Exception e) {
            String msg = e.getMessage();
            addCheck(checks, "Key protection", false,
                    msg == null ? "The Android Keystore isn't working" : msg);
        }

        Network active = app.getNetwork().findPrimaryNetwork();
        boolean hasNetwork = active != null;
        String detail = "Not connected to a network";
        if (active != null) {
            // This entry can be gone if onLost removed it after findPrimaryNetwork chose the
            // network; the detail then stays "Connected".
            NetworkCapabilities nc = (NetworkCapabilities) app.getNetwork().capabilitiesByNetwork.get(active);
            detail = "Connected";
            if (nc != null) {
                // Wi-Fi is tested first, so a network reporting several transports takes the first
                // match; other transports keep "Connected".
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) detail = "Wi-Fi";
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) detail = "Ethernet";
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) detail = "Mobile data";
                // An unvalidated network only changes the wording, e.g. "Wi-Fi, without internet
                // access yet"; the check still passes.
                if (!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) detail = detail.concat(", without internet access yet");
            }
        }
        addCheck(checks, "Network", hasNetwork, detail);

        // Always-on state as last recorded in the "vpn-state" preferences.
        SharedPreferences prefs = app.getSharedPreferences("vpn-state", Context.MODE_PRIVATE);
        // Always passes; "known" false wins over the other flags, and lockdown matters only when
        // always_on is true. VpnBridge's android.vpn call writes these flags.
        addCheck(checks, "Always-on VPN", true,
                !prefs.getBoolean("known", false) ? "Not known yet: it shows once the VPN has been on"
                        : !prefs.getBoolean("always_on", false) ? "Off. Optional: Android's VPN settings can keep Bluefin Tunnel on"
                        : prefs.getBoolean("lockdown", false) ? "On, and Android blocks the internet without the VPN"
                        : "On, but Android doesn't block the internet without the VPN");

        String allowed = app.getPackageManager().canRequestPackageInstalls()
                ? "Allowed"
                : "Not allowed yet: Android asks the first time you install one";
        addCheck(checks, "Installing updates", true, allowed);

        String json = checks.toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        return json;
    }

    public static final void addCheck(JSONArray checks, String name, boolean pass, String detail) throws JSONException {
        checks.put(new JSONObject().put("name", name)
                .put("ok", pass).put("detail", detail));
    }

    public static void showUpdateNotification(Context context, String ver) {
        Intrinsics.checkNotNullParameter(context, "context");
        // From Android 13 posting needs the notification permission;
        // without it the notification is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, a repeat call reuses the same PendingIntent
        // and refreshes its extras; FLAG_IMMUTABLE keeps its intent from being changed by whoever
        // sends it.
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class)
                        .putExtra("com.lornelor.app.VIEW", "activity"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The "updates" channel has to exist already, since from Android 8 a notification on an
        // unknown channel is not shown.
        Notification n = new Notification.Builder(context, "updates")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Bluefin Tunnel " + ver + " is ready")
                .setContentText("Tap to install it.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        Intrinsics.checkNotNullExpressionValue(n, "build(...)");
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Reusing id 1 replaces an earlier update notification instead of adding a second one.
        nm.notify(1, n);
    }

}
