package com.lornelor.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import app.keys.NetworkState;
import app.keys.NetworkWatcher;

// Tracks the device's networks for the whole app and makes the "updates"
// notification channel.
public class ImperialApp extends Application {
    private NetworkState network;

    public NetworkState getNetwork() {
        return network;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        network = new NetworkState(this);
        // The default request leaves VPNs out, so the app's own tunnel never becomes the primary
        // network.
        network.connectivity.registerNetworkCallback(new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                new NetworkWatcher(network));
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("updates", "Updates", NotificationManager.IMPORTANCE_DEFAULT));
    }
}
