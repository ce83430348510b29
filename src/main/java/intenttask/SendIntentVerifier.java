/*
 * Builds and checks the extras for sending an Intent. create always writes the version, the
 * operation, the action, the target, the output flag and the chooser flag, which makes six keys.
 * It adds category, data, mime, package, class, flags and the extras list only when they are
 * non-empty, for up to thirteen keys. verify requires the four mandatory keys by name and at least
 * six keys overall.
 */
package intenttask;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class SendIntentVerifier implements OperationVerifier {
    public SendIntentVerifier() {}
    
    /**
     * waitForResult is stored under OUTPUT and useChooser under CHOOSER. The int target and the
     * flags string are stored as given; the code that reads them decides what they mean.
     */
    public static Bundle create(String action, String category, String data, String mime, String packageName, String className, int target, 
    boolean waitForResult, boolean useChooser, String flags, ArrayList<String> extras) {
        Bundle b = new Bundle();
        b.putInt("com.zenrotro.intenttask.extra.INT_VERSION_CODE", 50);
        b.putInt("com.zenrotro.intenttask.extra.OPERATION", Operation.SEND_INTENT.ordinal());
        // Unlike the optional strings below, the action is written unconditionally, so the ACTION
        // key exists even for a null or empty action.
        b.putString("com.zenrotro.intenttask.extra.ACTION", action);
        b.putInt("com.zenrotro.intenttask.extra.TARGET", target);
        b.putBoolean("com.zenrotro.intenttask.extra.OUTPUT", waitForResult);
        b.putBoolean("com.zenrotro.intenttask.extra.CHOOSER", useChooser);
        if (!TextUtils.isEmpty(category)) {
            b.putString("com.zenrotro.intenttask.extra.CATEGORY", category);
        }
        if (!TextUtils.isEmpty(data)) {
            b.putString("com.zenrotro.intenttask.extra.DATA", data);
        }
        if (!TextUtils.isEmpty(mime)) {
            b.putString("com.zenrotro.intenttask.extra.MIME", mime);
        }
        if (!TextUtils.isEmpty(packageName)) {
            b.putString("com.zenrotro.intenttask.extra.PACKAGE", packageName);
        }
        if (!TextUtils.isEmpty(className)) {
            b.putString("com.zenrotro.intenttask.extra.CLASS", className);
        }
        if (!TextUtils.isEmpty(flags)) {
            b.putString("com.zenrotro.intenttask.extra.FLAGS", flags);
        }
        // A null or empty list is skipped, so the EXTRAS key appears only when the list has at
        // least one entry.
        if (extras != null && extras.size() > 0) {
            b.putStringArrayList("com.zenrotro.intenttask.extra.EXTRAS", extras);
        }
        return b;
    }
    
    @Override
    public boolean verify(Bundle bundle) {
        if (bundle == null) return false;

        // Only the presence of these keys is tested; their values and types are not checked.
        if (!bundle.containsKey("com.zenrotro.intenttask.extra.ACTION") || !bundle.containsKey("com.zenrotro.intenttask.extra.TARGET") || !bundle.containsKey("com.zenrotro.intenttask.extra.OUTPUT") || 
        !bundle.containsKey("com.zenrotro.intenttask.extra.CHOOSER")) { 
            Log.e("IntentTask", "bundle doesn't contains the mandatory extras");
            return false;
        }

        // When create is given only the mandatory values, it yields exactly six keys (version,
        // operation, action, target, output and chooser), so it passes at the minimum.
        if (bundle.keySet().size() < 6) {
            Log.e("IntentTask", "bundle must contain between 6/14 extras, it contains: " + bundle.keySet().size() + " extras");
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.SEND_INTENT;
    }
}
