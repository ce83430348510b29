/*
 * Builds and checks the extras for a foreground-app query. create writes the version, the
 * operation and the list of app names, three keys in all. verify requires at least three keys but
 * does not look up the APPS key by name.
 */
package intenttask;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class QueryAppForegroundVerifier implements OperationVerifier {
    public QueryAppForegroundVerifier() {}
    
    public static Bundle create(ArrayList<String> apps) {
        Bundle b = new Bundle();
        b.putInt("com.zenrotro.intenttask.extra.INT_VERSION_CODE", 50);
        b.putInt("com.zenrotro.intenttask.extra.OPERATION", Operation.QUERY_APP_FOREGROUND.ordinal());
        // The list is written even when null, so its key still counts toward the three.
        b.putStringArrayList("com.zenrotro.intenttask.extra.APPS", apps);
        return b;
    }
    
    @Override
    public boolean verify(Bundle bundle) {
        if (bundle == null) return false;

        if (bundle.keySet().size() < 3) {
            Log.e("IntentTask", "bundle must contain between 3/4 extras, it contains: " + bundle.keySet().size() + " extras");
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.QUERY_APP_FOREGROUND;
    }
}
