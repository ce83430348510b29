/*
 * Builds and checks the extras for launching an app chosen by a text filter. create always writes
 * the version, the operation, the filter string and four booleans, which makes seven keys, and
 * adds data when it is non-empty, which makes eight. verify checks no key by name and only
 * requires at least six keys of any kind.
 */
package intenttask;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class LaunchAppVerifier implements OperationVerifier {
    public LaunchAppVerifier() {}
    
    /**
     * Callers pass the flags in the order case, exact, regex. The writes below use a different
     * order, but each flag has its own key, so the write order has no effect.
     */
    public static Bundle create(String textFilter, String data, boolean textCase, boolean textExact, boolean textRegex, boolean excludeRecent) {
        Bundle b = new Bundle();
        b.putInt("com.zenrotro.intenttask.extra.INT_VERSION_CODE", 50);
        b.putInt("com.zenrotro.intenttask.extra.OPERATION", Operation.LAUNCH_APP.ordinal());
        // The filter is written even when null or empty, unlike data, so the TEXT_FILTER key is
        // always present.
        b.putString("com.zenrotro.intenttask.extra.TEXT_FILTER", textFilter);
        if (!TextUtils.isEmpty(data))
            b.putString("com.zenrotro.intenttask.extra.DATA", data);
        b.putBoolean("com.zenrotro.intenttask.extra.TEXT_CASE", textCase);
        b.putBoolean("com.zenrotro.intenttask.extra.TEXT_REGEX", textRegex);
        b.putBoolean("com.zenrotro.intenttask.extra.TEXT_EXACT", textExact);
        b.putBoolean("com.zenrotro.intenttask.extra.EXCLUDE_RECENT", excludeRecent);
        return b;
    }
    
    @Override
    public boolean verify(Bundle bundle) {
        if (bundle == null) return false;

        // A bundle from create always clears this minimum, because it carries at least seven keys.
        if (bundle.keySet().size() < 6) {
            Log.e("IntentTask", "bundle must contain between 6/7 extras, it contains: " + bundle.keySet().size() + " extras");
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.LAUNCH_APP;
    }
}
