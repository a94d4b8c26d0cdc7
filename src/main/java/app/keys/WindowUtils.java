package app.keys;

import android.view.Window;

// Lets the window draw behind the system bars.
public abstract class WindowUtils {
    /**
     * setDecorFitsSystemWindows exists from API 30; call this only on such devices.
     */
    public static void disableDecorFit(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
