package app.keys;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lornelor.app.LorneLorService;
import com.lornelor.app.MainActivity;
import com.lornelor.core.imperial.Imperial;

// Small actions on the bridge, the VPN service, the activity or a
// context, picked by action code.
public final class UiAction implements Runnable {
    public final int action;
    public final Object target;

    /**
     * target's type must match the action: VpnBridge for 0, LorneLorService for 1, MainActivity
     * for 2, a Context otherwise; a mismatch throws ClassCastException in run.
     */
    public UiAction(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                // Opens the system's VPN settings.
                ((VpnBridge) target).activity.startActivity(
                        new Intent(Settings.ACTION_VPN_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case 1: {
                // Resumes the tunnel or connects to the default server;
                // stops the service when neither works.
                LorneLorService service = (LorneLorService) target;
                // connectDefault is tried only when resume returns false; the service stops only
                // if both fail.
                if (!Imperial.resume() && !Imperial.connectDefault()) {
                    service.stopSelf();
                }
                break;
            }
            case 2: {
                // Asks the page to reload its profiles, if it defines
                // refreshProfiles.
                MainActivity activity = (MainActivity) target;
                // The typeof guard keeps the script from throwing on a page that doesn't define
                // refreshProfiles.
                activity.webView.evaluateJavascript(
                        "typeof refreshProfiles==='function'&&refreshProfiles()", null);
                break;
            }
            default: {
                // Sends the user to the settings page that lets this app
                // install packages.
                Context context = (Context) target;
                // The package: URI opens this app's own entry rather than the list of all apps.
                context.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            }
        }
    }
}
