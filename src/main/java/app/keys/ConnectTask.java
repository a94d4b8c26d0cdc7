package app.keys;

import com.lornelor.core.imperial.Imperial;

// Runs the engine's connect call and hands its result or error to the
// bridge, which passes it on to the page.
public final class ConnectTask implements Runnable {
    public final VpnBridge bridge;
    public final int requestId;
    public final String profile;

    public ConnectTask(VpnBridge bridge, int requestId, String profile) {
        this.bridge = bridge;
        this.requestId = requestId;
        this.profile = profile;
    }

    @Override
    public void run() {
        try {
            // The engine's answer is passed as the result; any exception becomes the error
            // instead, with a fixed text when it carries no message.
            bridge.reply(requestId, null, Imperial.call("connect", profile));
        } catch (Exception e) {
            String message = e.getMessage();
            bridge.reply(requestId, message == null ? "something went wrong" : message, null);
        }
    }
}
