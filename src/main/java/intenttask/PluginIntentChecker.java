package intenttask;

import android.content.Intent;
import android.os.Bundle;

/**
 * Guards against intents and bundles from another app whose extras cannot be unparcelled (a
 * private Serializable or an unknown Parcelable): such extras are dropped.
 */
public final class PluginIntentChecker {

    private PluginIntentChecker() {
    }

    /**
     * Clears the intent's extras when they cannot be read. Returns true when they were fine.
     */
    public static boolean checkIntent(Intent intent) {
        // A missing intent counts as fine and is left untouched.
        if (intent == null) return true;
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) readAll(extras);
            return true;
        } catch (RuntimeException e) {
            // All extras go, including readable ones, so the caller continues with an intent that
            // has none.
            intent.replaceExtras((Bundle) null);
            return false;
        }
    }

    /**
     * Clears the bundle when its values cannot be read. Returns true when it was fine.
     */
    public static boolean checkBundle(Bundle bundle) {
        if (bundle == null) return true;
        try {
            readAll(bundle);
            return true;
        } catch (RuntimeException e) {
            // Empties the caller's own bundle in place.
            bundle.clear();
            return false;
        }
    }

    /**
     * keySet unparcels the bundle; get also reads each value that is unparcelled lazily.
     */
    @SuppressWarnings("deprecation")
    private static void readAll(Bundle bundle) {
        for (String key : bundle.keySet()) {
            bundle.get(key);
        }
    }
}
