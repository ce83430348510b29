/*
 * Builds and checks the extras for a text-processing event. create writes the version and the
 * operation, plus the processor command when it is non-empty, so its bundle has two or three keys.
 * verify only asks for two keys, which the version and operation keys alone satisfy.
 */
package intenttask;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class ProcessTextEventVerifier implements OperationVerifier {
    public ProcessTextEventVerifier() {}
    
    public static Bundle create(String command) {
        Bundle b = new Bundle();
        b.putInt("com.zenrotro.intenttask.extra.INT_VERSION_CODE", 50);
        b.putInt("com.zenrotro.intenttask.extra.OPERATION", Operation.PROCESS_TEXT_EVENT.ordinal());
        // An empty or null command leaves the PROCESSOR key out entirely.
        if (!TextUtils.isEmpty(command))
            b.putString("com.zenrotro.intenttask.extra.PROCESSOR", command);
        return b;
    }
    
    @Override
    public boolean verify(Bundle bundle) {
        if (bundle == null) return false;

        if (bundle.keySet().size() < 2) {
            Log.e("IntentTask", "bundle must contain between 2/4 extras, it contains: " + bundle.keySet().size() + " extras");
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.PROCESS_TEXT_EVENT;
    }
}
