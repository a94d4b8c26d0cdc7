package com.lornelor.app;

import android.content.Intent;
import android.net.VpnService;

import app.keys.NetworkPolicy;
import app.keys.ServiceAction;
import app.keys.UiAction;

// The VPN service: marks the session while it runs and hands Android's
// starts and revokes on to the engine.
public class LorneLorService extends VpnService {
    // This service from onCreate to onDestroy.
    public static volatile LorneLorService instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ((ImperialApp) getApplication()).getNetwork().session = new NetworkPolicy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android starts the service itself (always-on VPN) with no intent or with its own action.
        if (intent == null || SERVICE_INTERFACE.equals(intent.getAction())) {
            new Thread(new UiAction(1, this)).start();
        } else {
            new Thread(new ServiceAction(1)).start();
        }
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        new Thread(new ServiceAction(0)).start();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        ((ImperialApp) getApplication()).getNetwork().session = null;
        instance = null;
        super.onDestroy();
    }
}
