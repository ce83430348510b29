/*
 * Builds and checks the extras for launching a shortcut described by an intent string and a name.
 * create writes the version, the operation, the intent and the name, which makes four keys. verify
 * requires the intent and name keys by name and at least four keys in total, so a bundle from
 * create passes exactly at the minimum.
 */
package intenttask;

import android.os.Bundle;
import android.util.Log;

public class LaunchShortcutVerifier implements OperationVerifier {
    public LaunchShortcutVerifier() {}
    
    public static Bundle create(String intent, String name) {
        Bundle b = new Bundle();
        b.putInt("com.zenrotro.intenttask.extra.INT_VERSION_CODE", 50);
        b.putInt("com.zenrotro.intenttask.extra.OPERATION", Operation.LAUNCH_SHORTCUT.ordinal());
        // The intent is kept as a plain string, exactly as given; any parsing is left to whatever
        // code reads it.
        b.putString("com.zenrotro.intenttask.extra.INTENT", intent);
        b.putString("com.zenrotro.intenttask.extra.NAME", name);
        return b;
    }
    
    @Override
    public boolean verify(Bundle bundle) {
        if (bundle == null) return false;

        if (!bundle.containsKey("com.zenrotro.intenttask.extra.INTENT") || !bundle.containsKey("com.zenrotro.intenttask.extra.NAME")) { 
            Log.e("IntentTask", "bundle must contain proper extras");
            return false;
        }

        // The four keys counted are the two checked above plus the version and operation keys that
        // create writes.
        if (bundle.keySet().size() < 4) {
            Log.e("IntentTask", "bundle must contain between 4/5 extras, it contains: " + bundle.keySet().size() + " extras");
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.LAUNCH_SHORTCUT;
    }
}
