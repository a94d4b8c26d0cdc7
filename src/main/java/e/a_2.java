package e;

import android.os.Build;

// The running Android API level.
public final class a_2 {
    public static final Integer a = Build.VERSION.SDK_INT;
}
