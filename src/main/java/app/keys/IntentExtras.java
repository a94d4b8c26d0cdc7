package app.keys;

import android.content.Intent;

// Reads the intent carried in EXTRA_INTENT.
public abstract class IntentExtras {
    /**
     * This typed getParcelableExtra exists from API 33; null when the extra is absent.
     */
    public static Object extractIntent(Intent result) {
        return result.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
