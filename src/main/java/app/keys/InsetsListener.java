/*
 * Applies window insets as view padding so content stays clear of the status and navigation bars,
 * the on-screen keyboard and any display cutout, using typed insets from API 30 and the
 * system-window insets before that.
 */
package app.keys;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import kotlin.jvm.internal.Intrinsics;

// Pads the view by the system bars, the keyboard and the display
// cutout.
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(insets, "insets");
        // Before API 30 the older system-window insets are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets i = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.ime()
                    | WindowInsets.Type.displayCutout());
            Intrinsics.checkNotNullExpressionValue(i, "getInsets(...)");
            // Padding is replaced, not added, so any padding the view had before is lost.
            v.setPadding(i.left, i.top, i.right, i.bottom);
        } else {
            @SuppressWarnings("deprecation") int left = insets.getSystemWindowInsetLeft();
            @SuppressWarnings("deprecation") int top = insets.getSystemWindowInsetTop();
            @SuppressWarnings("deprecation") int right = insets.getSystemWindowInsetRight();
            @SuppressWarnings("deprecation") int bottom = insets.getSystemWindowInsetBottom();
            v.setPadding(left, top, right, bottom);
        }
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
