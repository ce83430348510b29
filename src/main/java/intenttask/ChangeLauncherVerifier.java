/*
 * Builds and checks the Bundle extras for the change-launcher operation. create writes the version
 * code, the operation ordinal and the launcher string, which makes three keys. OperationValidator
 * calls verify once that ordinal has selected this class, and verify accepts a bundle that has the
 * launcher key and at least three keys in all.
 */
package intenttask;

import android.os.Bundle;
import android.util.Log;

public class ChangeLauncherVerifier implements OperationVerifier {
    public ChangeLauncherVerifier() {}
    
    public static Bundle create(String launcher) {
        Bundle b = new Bundle();
        b.putInt("com.zenrotro.intenttask.extra.INT_VERSION_CODE", 50);
        b.putInt("com.zenrotro.intenttask.extra.OPERATION", Operation.CHANGE_LAUNCHER.ordinal());
        // The launcher is written unconditionally, even when null or empty, so the containsKey
        // check in verify still finds the key.
        b.putString("com.zenrotro.intenttask.extra.LAUNCHER", launcher);
        return b;
    }
    
    @Override
    public boolean verify(Bundle bundle) {
        if (bundle == null) return false;

        if (!bundle.containsKey("com.zenrotro.intenttask.extra.LAUNCHER")) { 
            Log.e("IntentTask", "bundle must contain proper extras");
            return false;
        }

        // The count covers every key, including version and operation, so a bundle from create
        // passes exactly at the minimum.
        if (bundle.keySet().size() < 3) {
            Log.e("IntentTask", "bundle must contain between 3/4 extras, it contains: " + bundle.keySet().size() + " extras");
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.CHANGE_LAUNCHER;
    }
}
