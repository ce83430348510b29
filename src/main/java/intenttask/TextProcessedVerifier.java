/*
 * Builds and checks the extras that report processed text. create writes the version, the
 * operation and the new text, three keys in all. verify requires the TEXT key by name and three
 * keys in total, so a bundle from create passes exactly at the minimum.
 */
package intenttask;

import android.os.Bundle;
import android.util.Log;

public class TextProcessedVerifier implements OperationVerifier {
	public TextProcessedVerifier() {}

	public static Bundle create(String newText) {
		Bundle b = new Bundle();
        b.putInt("com.zenrotro.intenttask.extra.INT_VERSION_CODE", 50);
        b.putInt("com.zenrotro.intenttask.extra.OPERATION", Operation.TEXT_PROCESSED.ordinal());
        // The text is written even when null or empty, so the TEXT key always exists and the check
        // in verify finds it.
        b.putString("com.zenrotro.intenttask.extra.TEXT", newText);
        return b;
	}

	@Override
    public boolean verify(Bundle bundle) {
        if (bundle == null) return false;

        if (!bundle.containsKey("com.zenrotro.intenttask.extra.TEXT")) { 
            Log.e("IntentTask", "bundle doesn't contains the mandatory extras");
            return false;
        }

        if (bundle.keySet().size() < 3) {
            Log.e("IntentTask", "bundle must contain between 3/4 extras, it contains: " + bundle.keySet().size() + " extras");
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.TEXT_PROCESSED;
    }
}
