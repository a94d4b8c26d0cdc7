package app.keys;

import android.content.pm.PackageInstaller;

// Asks for the install session to need no user action.
public abstract class InstallSessions {
    /**
     * setRequireUserAction exists from API 31; call this only on such devices.
     */
    public static void setNoUserAction(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
