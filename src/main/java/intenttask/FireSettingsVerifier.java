/*
 * Builds and checks the extras for the settings operation. create always writes the version, the
 * operation and the integer setting id, and adds the text and boolean values only when they are
 * given, so its bundle has three to five keys. verify asks only for at least three keys and checks
 * no particular key by name.
 */
package intenttask;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class FireSettingsVerifier implements OperationVerifier {
    public FireSettingsVerifier() {}
    
    public static Bundle create(int id, String value, Boolean enabled) {
        Bundle b = new Bundle();
        b.putInt("com.zenrotro.intenttask.extra.INT_VERSION_CODE", 50);
        b.putInt("com.zenrotro.intenttask.extra.OPERATION", Operation.FIRE_SETTINGS.ordinal());
        // An empty or null text is left out, so when the TEXT key is present it holds a non-empty
        // value.
        if (!TextUtils.isEmpty(value))
            b.putString("com.zenrotro.intenttask.extra.TEXT", value);
        // The boxed Boolean lets null mean "not set", in which case the BOOLEAN key is absent.
        if (enabled != null)
            b.putBoolean("com.zenrotro.intenttask.extra.BOOLEAN", enabled);
        b.putInt("com.zenrotro.intenttask.extra.SETTING", id);
        return b;
    }
    
    @Override
    public boolean verify(Bundle bundle) {
        if (bundle == null) return false;

        if (bundle.keySet().size() < 3) {
            Log.e("IntentTask", "bundle must contain between 3/7 extras, it contains: " + bundle.keySet().size() + " extras");
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.FIRE_SETTINGS;
    }
}
