/*
 * Routes a Bundle to the verifier for its operation. The constructor fills a table keyed by
 * Operation ordinal, using either the eight action verifiers or the three event verifiers,
 * depending on isAction. validate then checks the shared version and operation extras before
 * handing the bundle to the matching verifier. A bundle whose operation belongs to the other group
 * finds no entry and is rejected.
 */
package intenttask;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

public final class OperationValidator {
    /**
     * Maps an operation ordinal to its verifier. It is filled only in the constructor and read
     * only in validate.
     */
    private SparseArray<OperationVerifier> verifiers = new SparseArray<OperationVerifier>();
    
    /**
     * Each verifier is stored under the ordinal returned by its own getOperation, so a table key
     * always matches the operation that the verifier checks.
     */
    public OperationValidator(boolean isAction) {
        OperationVerifier o;
        if (isAction) {
            o = new SendIntentVerifier();
            verifiers.put(o.getOperation().ordinal(), o);
            
            o = new LaunchAppVerifier();
            verifiers.put(o.getOperation().ordinal(), o);
            
            o = new LaunchShortcutVerifier();
            verifiers.put(o.getOperation().ordinal(), o);
            
            o = new TextProcessedVerifier();
            verifiers.put(o.getOperation().ordinal(), o);
            
            o = new ChangeLauncherVerifier();
            verifiers.put(o.getOperation().ordinal(), o);
            
            o = new LaunchAppShortcutVerifier();
            verifiers.put(o.getOperation().ordinal(), o);
            
            o = new FireSettingsVerifier();
            verifiers.put(o.getOperation().ordinal(), o);
            
            o = new DeletePinnedShortcutVerifier();
            verifiers.put(o.getOperation().ordinal(), o);
        } else {
            o = new ReceivedIntentVerifier();
            verifiers.put(o.getOperation().ordinal(), o);
            
            o = new ProcessTextEventVerifier();
            verifiers.put(o.getOperation().ordinal(), o);
            
            o = new QueryAppForegroundVerifier();
            verifiers.put(o.getOperation().ordinal(), o);
        }
    }
        
    public boolean validate(Bundle bundle) {
        if (bundle == null) return false;
        // The operation and version extras are checked here for every operation, which is why the
        // individual verifiers only count keys and test their own keys.
        if (!bundle.containsKey("com.zenrotro.intenttask.extra.OPERATION")) {
            Log.e("IntentTask", "bundle must contain operation type");
            return false;
        }
        
        if (!bundle.containsKey("com.zenrotro.intenttask.extra.INT_VERSION_CODE")) {
            Log.e("IntentTask", String.format("bundle must contain extra %s", "com.zenrotro.intenttask.extra.INT_VERSION_CODE"));
            return false;
        }
        
        // This reads the version twice with defaults 0 and 1. A stored int returns the same value
        // both times. A missing key, or a value of another type, makes getInt fall back to each
        // default, so 0 != 1 and the bundle is rejected; for example, a string "50" is rejected
        // this way. Only the type is tested; the value is never compared.
        if (bundle.getInt("com.zenrotro.intenttask.extra.INT_VERSION_CODE", 0) 
        != bundle.getInt("com.zenrotro.intenttask.extra.INT_VERSION_CODE", 1)) {
            Log.e("IntentTask", String.format("bundle extra %s appears to be the wrong type.  It must be an int", "com.zenrotro.intenttask.extra.INT_VERSION_CODE"));
            return false;
        }
        
        
        // A missing or non-int operation extra yields -1, which no ordinal can equal.
        int operation = bundle.getInt("com.zenrotro.intenttask.extra.OPERATION", -1);
        if (operation == -1) {
            Log.e("IntentTask", "no verifier found");
            return false;
        }
        // An ordinal that is not registered returns null; for example, LAUNCH_SHORTCUT (3) in a
        // validator built with isAction false.
        OperationVerifier verifier = verifiers.get(operation);
        if (verifier == null) {
            Log.e("IntentTask", "no verifier found for type " + operation);
            return false;
        }
        return verifier.verify(bundle);
    }
}
