/*
 * Hosts the app's page in a WebView and lets the page reach the VPN through a bridge registered as
 * "ivpn". Launch extras pick the page's fragment and may set the engine server on the bridge's
 * executor. The VPN-permission dialog's result comes back through onActivityResult, which takes
 * the connect request the bridge parked and either runs it or answers the page with an error.
 */
package com.lornelor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import app.keys.ConnectTask;
import app.keys.InsetsListener;
import app.keys.NavigationBlocker;
import app.keys.ScriptRunner;
import app.keys.VpnBridge;
import app.keys.WindowUtils;

import kotlin.Pair;

// The launcher screen: the page in a WebView, with the bridge as "ivpn".
public class MainActivity extends Activity {
    public WebView webView;
    private VpnBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page draws behind the system bars; InsetsListener pads it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowUtils.disableDecorFit(getWindow());
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new NavigationBlocker());
        webView.setOnApplyWindowInsetsListener(new InsetsListener());
        bridge = new VpnBridge(this, webView);
        webView.addJavascriptInterface(bridge, "ivpn");
        setContentView(webView);
        Intent intent = getIntent();
        String view = intent.getStringExtra("com.lornelor.app.VIEW");
        // A VIEW extra of "activity" loads index.html#activity; with no extra the page loads
        // without a fragment.
        webView.loadUrl("file:///android_asset/index.html" + (view == null ? "" : "#" + view));
        String server = intent.getStringExtra("com.lornelor.app.SERVER");
        if (server != null) {
            // Runs off the main thread on the bridge's executor; as MainActivityTest shows, an
            // empty server gives a toast and runs no script.
            bridge.executor.execute(new ScriptRunner(server, this));
        }
    }

    // Finishes the connect call that waited for the VPN-permission dialog.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1) return;
        Pair<Integer, String> pending;
        // Taking and clearing the pending request under the bridge's lock lets one result consume
        // it; any later result finds null and returns.
        synchronized (bridge) {
            pending = bridge.pendingRequest;
            bridge.pendingRequest = null;
        }
        if (pending == null) return;
        // Only RESULT_OK runs the parked connect; cancel or any other code answers the page with
        // the error text.
        if (resultCode == RESULT_OK) {
            bridge.executor.execute(new ConnectTask(bridge, pending.getFirst(), pending.getSecond()));
        } else {
            bridge.reply(pending.getFirst(), "VPN permission was not given", null);
        }
    }
}
