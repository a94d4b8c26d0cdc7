package app.keys;

import android.content.Intent;

import kotlin.Pair;

// Mode 0 runs one JavaScript bridge call on the bridge's executor.
// Mode 1 runs on the UI thread: it records the call waiting for the
// VPN-permission dialog and starts that dialog.
public final class BridgeTask implements Runnable {
    public final int mode;
    public final VpnBridge bridge;
    public final int requestId;
    // The call's method name; in mode 1 the waiting call's params.
    public final String method;
    // The call's params (mode 0) or the permission dialog's intent (mode 1).
    public final Object payload;

    public BridgeTask(VpnBridge bridge, int requestId, String method, String params) {
        this.mode = 0;
        this.bridge = bridge;
        this.requestId = requestId;
        this.method = method;
        this.payload = params;
    }

    /**
     * The Intent-second argument order picks mode 1; params are kept in method so the waiting call
     * can be replayed after the dialog.
     */
    public BridgeTask(VpnBridge bridge, Intent intent, int requestId, String params) {
        this.mode = 1;
        this.bridge = bridge;
        this.payload = intent;
        this.requestId = requestId;
        this.method = params;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // In mode 0 payload is always the params string.
                String params = (String) payload;
                try {
                    // This runs on the bridge's executor, so the engine call here doesn't block
                    // the JavaScript bridge thread.
                    String answer = bridge.dispatch(requestId, method, params);
                    // null means the call deferred its reply (e.g. running the
                    // VPN-permission dialog); the activity result delivers it.
                    if (answer != null) bridge.reply(requestId, null, answer);
                } catch (Exception e) {
                    String message = e.getMessage();
                    bridge.reply(requestId, message == null ? "something went wrong" : message, null);
                }
                break;
            }
            default: {
                Intent intent = (Intent) payload;
                // Recorded under the bridge's lock before the dialog starts, so the slot is
                // already set when the result comes back.
                synchronized (bridge) {
                    bridge.pendingRequest = new Pair<>(requestId, method);
                }
                // Request code 1 identifies this dialog's result.
                bridge.activity.startActivityForResult(intent, 1);
                break;
            }
        }
    }
}
