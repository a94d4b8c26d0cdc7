package app.keys;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.internal.Intrinsics;

// Keeps the WebView on its page: every navigation it would follow is
// refused.
public final class NavigationBlocker extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        // Returning true cancels every navigation the page starts; loads the app makes with
        // loadUrl don't pass through here.
        return true;
    }
}
