package d;

import java.lang.reflect.Method;

// Throwable.addSuppressed found by reflection.
public final class a_2 {
    // null where the runtime lacks addSuppressed.
    public static final Method a;

    static {
        Method found;
        try {
            found = Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException e) {
            found = null;
        }
        a = found;
    }
}
