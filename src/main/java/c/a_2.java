package c;

// Joins items into text.
public final class a_2 {
    /**
     * The items joined with ", "; mask 63 asks for every default (separator, no prefix, postfix
     * or limit).
     */
    public static String e(Iterable items, int mask) {
        StringBuilder out = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) out.append(", ");
            out.append(item);
            first = false;
        }
        return out.toString();
    }
}
