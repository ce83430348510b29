/*
 * Builds and checks the extras for deleting a pinned shortcut, which is identified by a package, a
 * label and an id string. create writes the version code, the operation ordinal and those three
 * strings, giving five keys. verify requires the three string keys by name and at least four keys
 * in total.
 */
package intenttask;

import android.os.Bundle;
import android.util.Log;

public class DeletePinnedShortcutVerifier implements OperationVerifier {
    public DeletePinnedShortcutVerifier() {}
    
    public static Bundle create(String packageName, String name, String id) {
        Bundle b = new Bundle();
        b.putInt("com.zenrotro.intenttask.extra.INT_VERSION_CODE", 50);
        b.putInt("com.zenrotro.intenttask.extra.OPERATION", Operation.DELETE_PINNED_SHORTCUT.ordinal());
        // The name goes under the LABEL key and the id under the STRING key. All three are written
        // even when null, so their keys always exist.
        b.putString("com.zenrotro.intenttask.extra.PACKAGE", packageName);
        b.putString("com.zenrotro.intenttask.extra.LABEL", name);
        b.putString("com.zenrotro.intenttask.extra.STRING", id);
        return b;
    }
    
    @Override
    public boolean verify(Bundle bundle) {
        if (bundle == null) return false;

        // Only the presence of the keys is checked; their values and types are not inspected.
        if (!bundle.containsKey("com.zenrotro.intenttask.extra.PACKAGE") || !bundle.containsKey("com.zenrotro.intenttask.extra.LABEL") ||
            !bundle.containsKey("com.zenrotro.intenttask.extra.STRING")) { 
            Log.e("IntentTask", "bundle must contain proper extras");
            return false;
        }

        // The minimum counts keys of every kind. A bundle from create holds five: version,
        // operation, package, label and id.
        if (bundle.keySet().size() < 4) {
            Log.e("IntentTask", "bundle must contain between 4/6 extras, it contains: " + bundle.keySet().size() + " extras");
            return false;
        }

        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.DELETE_PINNED_SHORTCUT;
    }
}
