package app.keys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lornelor.app.ImperialApp;
import com.lornelor.app.LorneLorService;
import com.lornelor.app.MainActivity;
import com.lornelor.core.imperial.Imperial;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

// The page's JavaScript bridge: a few Android calls are handled here,
// the rest go to the engine; results come back through __ivpnDone.
public final class VpnBridge {
    public final MainActivity activity;
    public final WebView web;
    // Calls run on this pool so the JavaScript bridge thread isn't
    // blocked while they work.
    public final ExecutorService executor = Executors.newCachedThreadPool();

    // The (id, params) of the connect call a VPN-permission dialog is
    // for; onActivityResult finishes it.
    public Pair<Integer, String> pendingRequest;

    public VpnBridge(MainActivity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    // Delivers a call's error or result to the page on the WebView's
    // thread.
    public void reply(int id, String err, String result) {
        // err is quoted as a JSON string, but result is inserted as is, so it must already be JSON
        // text, e.g. "null" or an object.
        String script = "window.__ivpnDone(" + id + ","
                + (err == null ? "null" : JSONObject.quote(err)) + ","
                + (result == null ? "null" : result) + ")";
        // Posted because evaluateJavascript must run on the WebView's thread, while replies come
        // from executor threads.
        web.post(new ScriptRunner(this, script));
    }

    // Runs a bridged call on an executor thread; returns the answer,
    // or null when the reply is deferred to onActivityResult.
    public String dispatch(int id, String method, String params) throws JSONException {
        switch (method) {
            case "android.vpn": {
                LorneLorService service = LorneLorService.instance;
                // isAlwaysOn and isLockdownEnabled exist from API 29. The state is recorded only
                // while the service runs; otherwise the page gets the last recorded values.
                if (service != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    SharedPreferences.Editor editor = service.getSharedPreferences(
                            "vpn-state", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("known", true)
                            .putBoolean("always_on", service.isAlwaysOn())
                            .putBoolean("lockdown", service.isLockdownEnabled());
                    editor.apply();
                }
                // Read back from the same "vpn-state" file; every flag is false until the service
                // has written it once.
                SharedPreferences prefs = activity.getSharedPreferences(
                        "vpn-state", Context.MODE_PRIVATE);
                return new JSONObject()
                        .put("known", prefs.getBoolean("known", false))
                        .put("always_on", prefs.getBoolean("always_on", false))
                        .put("lockdown", prefs.getBoolean("lockdown", false))
                        .toString();
            }
            case "android.vpnsettings":
                activity.runOnUiThread(new UiAction(0, this));
                // The JSON literal null as the answer, not a deferral: the reply is sent at once.
                return "null";
            case "android.checks":
                return Diagnostics.buildReport((ImperialApp) activity.getApplication(), new KeystoreSealer());
            case "android.networks":
                return ((ImperialApp) activity.getApplication()).getNetwork().networksJson();
            case "android.installsettings":
                activity.runOnUiThread(new UiAction(3, activity));
                return "null";
            case "connect": {
                // Once the system VPN permission is granted we can connect directly;
                // otherwise ask first and defer this reply to the
                // activity result.
                Intent intent = VpnService.prepare(activity);
                if (intent != null) {
                    activity.runOnUiThread(new BridgeTask(this, intent, id, params));
                    // null tells BridgeTask to send no reply now.
                    return null;
                }
                // Permission already held, so this falls through to the engine's connect.
                break;
            }
            default:
        }
        return Imperial.call(method, params);
    }

    @JavascriptInterface
    public void call(final int id, final String method, final String params) {
        Intrinsics.checkNotNullParameter(method, "method");
        Intrinsics.checkNotNullParameter(params, "params");
        // Every call's reply carries its id, so the page can match replies that arrive out of
        // order.
        executor.execute(new BridgeTask(this, id, method, params));
    }

}
