package g;

// Null checks and equality for the app's classes.
public final class a_2 {
    // Throws NullPointerException naming the parameter when value is null.
    public static void c(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    // Throws NullPointerException naming the expression when its value is null.
    public static void b(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    // Null-safe equality.
    public static boolean a(Object x, Object y) {
        return x == null ? y == null : x.equals(y);
    }
}
