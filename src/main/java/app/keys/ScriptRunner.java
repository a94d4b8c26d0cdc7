package app.keys;

import android.widget.Toast;

import com.lornelor.app.MainActivity;
import com.lornelor.core.imperial.Imperial;

// Runs a script in the bridge's WebView (action 0), or sets the engine's
// server and has the page reload its profiles (action 1).
public final class ScriptRunner implements Runnable {
    public final int action;
    public final Object target;
    public final String script;

    /**
     * The argument order picks the action: bridge first gives 0, script first gives 1.
     */
    public ScriptRunner(VpnBridge bridge, String script) {
        this.action = 0;
        this.target = bridge;
        this.script = script;
    }

    public ScriptRunner(String script, MainActivity activity) {
        this.action = 1;
        this.script = script;
        this.target = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                ((VpnBridge) target).web.evaluateJavascript(script, null);
                break;
            default: {
                MainActivity activity = (MainActivity) target;
                try {
                    Imperial.setServer(script);
                    // Posted to the UI thread, where WebView calls must run; skipped when
                    // setServer throws.
                    activity.runOnUiThread(new UiAction(2, activity));
                } catch (Exception e) {
                    // The user is told instead, on the UI thread, where toasts are made.
                    activity.runOnUiThread(() -> Toast.makeText(activity,
                            "The server was not set: " + e.getMessage(), Toast.LENGTH_LONG).show());
                }
                break;
            }
        }
    }
}
