/*
 * Builds and checks the extras for launching an app shortcut, which is identified by a package, a
 * label and an id string. create writes the version code, the operation ordinal and those three
 * strings, five keys in all. verify requires the three string keys by name and at least four keys
 * overall.
 */
package intenttask;

import android.os.Bundle;
import android.util.Log;

public class LaunchAppShortcutVerifier implements OperationVerifier {
    public LaunchAppShortcutVerifier() {}
    
    public static Bundle create(String packageName, String name, String id) {
        Bundle b = new Bundle();
        b.putInt("com.zenrotro.intenttask.extra.INT_VERSION_CODE", 50);
        b.putInt("com.zenrotro.intenttask.extra.OPERATION", Operation.LAUNCH_APP_SHORTCUT.ordinal());
        // The strings are written even when null or empty, so the three keys that verify looks for
        // are always present in a bundle from create.
        b.putString("com.zenrotro.intenttask.extra.PACKAGE", packageName);
        b.putString("com.zenrotro.intenttask.extra.LABEL", name);
        b.putString("com.zenrotro.intenttask.extra.STRING", id);
        return b;
    }
    
    @Override
    public boolean verify(Bundle bundle) {
        if (bundle == null) return false;

        if (!bundle.containsKey("com.zenrotro.intenttask.extra.PACKAGE") || !bundle.containsKey("com.zenrotro.intenttask.extra.LABEL") ||
            !bundle.containsKey("com.zenrotro.intenttask.extra.STRING")) { 
            Log.e("IntentTask", "bundle must contain proper extras");
            return false;
        }

        // Every key counts toward this minimum. A bundle from create holds five: version,
        // operation, package, label and id.
        if (bundle.keySet().size() < 4) {
            Log.e("IntentTask", "bundle must contain between 4/6 extras, it contains: " + bundle.keySet().size() + " extras");
            return false;
        }

        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.LAUNCH_APP_SHORTCUT;
    }
}
