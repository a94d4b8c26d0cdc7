package c;

import java.util.Collections;
import java.util.List;

// The shared empty list.
public final class i {
    public static final List a = Collections.emptyList();
}
