/*
 * Checks how the application and the service are wired, reading the engine's status JSON. The
 * engine's kick count should move only while LorneLorService has set the session mark, and only
 * when the primary network or its addresses change. The update notification needs the posting
 * permission and opens the activity view. A start by Android either stops the service, brings the
 * engine up on the saved server, or gives way to a revoke.
 */
package com.lornelor.app;

import static com.lornelor.app.AndroidSide.deliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;

import app.keys.Diagnostics;
import app.keys.NetworkState;

import com.lornelor.core.imperial.Imperial;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class ImperialAppTest {
    /**
     * The engine's current status as JSON, with fields such as kicks, up, profile and server.
     */
    private static JSONObject engine() throws Exception {
        return new JSONObject(Imperial.call("status", ""));
    }

    /**
     * Fails unless the condition turns true within the five seconds that until polls.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        assertNotNull(AndroidSide.until(() -> done.call() ? true : null));
    }

    @Test
    public void networkChangesKickTheEngineOnlyWhileTheServiceRuns() throws Exception {
        ImperialApp app = (ImperialApp) RuntimeEnvironment.getApplication();
        NetworkState state = app.getNetwork();
        // ImperialApp.onCreate registered exactly one network callback.
        assertEquals(1, shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
        int kicks = engine().getInt("kicks");
        // Delivered before the service runs: the only network becomes primary, yet the kick count
        // stays put.
        Network wifi = deliver(200, NetworkCapabilities.TRANSPORT_WIFI, false, new LinkAddress("192.0.2.10/24"));
        assertEquals(wifi, state.findPrimaryNetwork());
        assertEquals(kicks, engine().getInt("kicks"));

        ServiceController<LorneLorService> service = Robolectric.buildService(LorneLorService.class).create();
        assertNotNull(state.session);
        // The same network with the same address is no change, so there is no kick.
        deliver(200, NetworkCapabilities.TRANSPORT_WIFI, false, new LinkAddress("192.0.2.10/24"));
        assertEquals(kicks, engine().getInt("kicks"));
        // A new address on the primary network counts as a change: one kick.
        deliver(200, NetworkCapabilities.TRANSPORT_WIFI, false, new LinkAddress("192.0.2.11/24"));
        assertEquals(kicks + 1, engine().getInt("kicks"));
        // Unvalidated cellular does not displace Wi-Fi and causes no kick; once validated it
        // becomes primary and kicks.
        deliver(201, NetworkCapabilities.TRANSPORT_CELLULAR, false, new LinkAddress("203.0.113.5/32"));
        assertEquals(wifi, state.findPrimaryNetwork());
        assertEquals(kicks + 1, engine().getInt("kicks"));
        Network cellular = deliver(201, NetworkCapabilities.TRANSPORT_CELLULAR, true, new LinkAddress("203.0.113.5/32"));
        assertEquals(cellular, state.findPrimaryNetwork());
        assertEquals(kicks + 2, engine().getInt("kicks"));
        for (ConnectivityManager.NetworkCallback callback
                : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            // Losing the primary network falls back to Wi-Fi, drops cellular's address from the
            // list and kicks once more.
            callback.onLost(cellular);
        }
        assertEquals(wifi, state.findPrimaryNetwork());
        assertFalse(state.networksJson().contains("203.0.113.5"));
        assertEquals(kicks + 3, engine().getInt("kicks"));

        // Destroying the service clears the session, after which a new address no longer kicks.
        service.destroy();
        assertNull(state.session);
        deliver(200, NetworkCapabilities.TRANSPORT_WIFI, false, new LinkAddress("192.0.2.12/24"));
        assertEquals(kicks + 3, engine().getInt("kicks"));
    }

    @Test
    public void updateNotificationOpensTheActivityViewAndNeedsThePermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Without POST_NOTIFICATIONS, nothing is posted.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Diagnostics.showUpdateNotification(app, "2.1");
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Diagnostics.showUpdateNotification(app, "2.1");
        // Posted as id 1 on the updates channel, with the version in its title and an intent that
        // opens MainActivity at the activity view.
        Notification posted = shadowOf(manager).getNotification(1);
        assertEquals("updates", posted.getChannelId());
        assertNotNull(manager.getNotificationChannel("updates"));
        assertEquals("Bluefin Tunnel 2.1 is ready", posted.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("activity", open.getStringExtra("com.lornelor.app.VIEW"));
    }

    // The engine keeps its state for the whole JVM: this test needs it empty, so it runs in a
    // fork of its own (see pom.xml).
    @Test
    public void serviceStartedByAndroidResumesConnectsOrStops() throws Exception {
        ImperialApp app = (ImperialApp) RuntimeEnvironment.getApplication();
        Intent always = new Intent(VpnService.SERVICE_INTERFACE);
        // With the engine still empty, a start by Android ends with the service stopping itself,
        // and destroy clears the instance and the session.
        ServiceController<LorneLorService> first = Robolectric.buildService(LorneLorService.class, always)
                .create().startCommand(0, 1);
        assertEquals(first.get(), LorneLorService.instance);
        ShadowService shadow = shadowOf(first.get());
        waitFor(shadow::isStoppedBySelf);
        first.destroy();
        assertNull(LorneLorService.instance);
        assertNull(app.getNetwork().session);

        // Once a server is set, the same kind of start brings the engine up on that profile, and
        // the service keeps running with its session mark set.
        Imperial.setServer("nl-1");
        ServiceController<LorneLorService> second = Robolectric.buildService(LorneLorService.class, always)
                .create().startCommand(0, 2);
        waitFor(() -> engine().getBoolean("up"));
        assertEquals("nl-1", engine().getString("profile"));
        assertFalse(shadowOf(second.get()).isStoppedBySelf());
        assertNotNull(app.getNetwork().session);

        // A revoke takes the engine down; a start whose intent lacks the service action takes the
        // ServiceAction path and brings it up again.
        second.get().onRevoke();
        waitFor(() -> !engine().getBoolean("up"));
        second.destroy();
        ServiceController<LorneLorService> own = Robolectric.buildService(LorneLorService.class)
                .create().startCommand(0, 3);
        waitFor(() -> engine().getBoolean("up"));
        own.destroy();
    }
}
