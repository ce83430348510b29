/*
 * Checks and builds the extras for the received-intent event. verify only demands two keys, and
 * the version and operation keys written by the builder's constructor already provide them, so
 * even an unconfigured builder's bundle passes. ReceivedIntentBuilder collects optional filters in
 * one Bundle: each setter writes its keys only when its string is non-empty and returns the
 * builder for chaining, and build hands back that same Bundle.
 */
package intenttask;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class ReceivedIntentVerifier implements OperationVerifier {
    public ReceivedIntentVerifier() {}
    
    @Override
    public boolean verify(Bundle bundle) {
        if (bundle == null) return false;
        // Because the builder always starts with two keys, every bundle it builds meets this
        // minimum, whichever setters were called.
        if (bundle.keySet().size() < 2) {
            Log.e("IntentTask", "bundle must contain between 2/16 extras, it contains: " + bundle.keySet().size() + " extras");
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.RECEIVED_INTENT;
    }
    
    public static class ReceivedIntentBuilder {
        /**
         * The builder holds one Bundle for its whole life. build returns that Bundle itself, so
         * setter calls made after build still change a bundle that was already returned.
         */
        private Bundle bundle;
        
        /**
         * Writing the version and operation keys first means that even a bare build yields the two
         * keys that verify needs.
         */
        public ReceivedIntentBuilder() {
            bundle = new Bundle();
            bundle.putInt("com.zenrotro.intenttask.extra.INT_VERSION_CODE", 50);
            bundle.putInt("com.zenrotro.intenttask.extra.OPERATION", Operation.RECEIVED_INTENT.ordinal());
        }
        
        /**
         * Calling a setter again with a non-empty value replaces the earlier value under the same
         * key. An empty value leaves any earlier value in place.
         */
        public ReceivedIntentBuilder setCommandFilter(String filter) {
            if (!TextUtils.isEmpty(filter))
                bundle.putString("com.zenrotro.intenttask.extra.CMD_FILTER", filter);
            return this;
        }
        
        /**
         * The three flags are written only together with the filter, so the four keys appear as a
         * group; for example, setFileFilter("", true, true, false) adds nothing.
         */
        public ReceivedIntentBuilder setFileFilter(String filter, boolean caseSensitive, boolean exact, boolean regex) {
            if (!TextUtils.isEmpty(filter)) {
                bundle.putString("com.zenrotro.intenttask.extra.FILE_FILTER", filter);
                bundle.putBoolean("com.zenrotro.intenttask.extra.FILE_CASE", caseSensitive);
                bundle.putBoolean("com.zenrotro.intenttask.extra.FILE_REGEX", regex);
                bundle.putBoolean("com.zenrotro.intenttask.extra.FILE_EXACT", exact);
            }
            return this;
        }
        
        public ReceivedIntentBuilder setSender(String sender) {
            if (!TextUtils.isEmpty(sender))
                bundle.putString("com.zenrotro.intenttask.extra.SENDER", sender);
            return this;
        }
        
        /**
         * Follows the same all-or-nothing rule as setFileFilter, but uses the SUBJECT keys.
         */
        public ReceivedIntentBuilder setSubjectFilter(String filter, boolean caseSensitive, boolean exact, boolean regex) {
            if (!TextUtils.isEmpty(filter)) {
                bundle.putString("com.zenrotro.intenttask.extra.SUBJECT_FILTER", filter);
                bundle.putBoolean("com.zenrotro.intenttask.extra.SUBJECT_CASE", caseSensitive);
                bundle.putBoolean("com.zenrotro.intenttask.extra.SUBJECT_REGEX", regex);
                bundle.putBoolean("com.zenrotro.intenttask.extra.SUBJECT_EXACT", exact);
            }
            return this;
        }
        
        /**
         * Uses the same TEXT_FILTER and TEXT flag keys that LaunchAppVerifier.create writes.
         */
        public ReceivedIntentBuilder setTextFilter(String filter, boolean caseSensitive, boolean exact, boolean regex) {
            if (!TextUtils.isEmpty(filter)) {
                bundle.putString("com.zenrotro.intenttask.extra.TEXT_FILTER", filter);
                bundle.putBoolean("com.zenrotro.intenttask.extra.TEXT_CASE", caseSensitive);
                bundle.putBoolean("com.zenrotro.intenttask.extra.TEXT_REGEX", regex);
                bundle.putBoolean("com.zenrotro.intenttask.extra.TEXT_EXACT", exact);
            }
            return this;
        }
        
        public Bundle build() {
            return bundle;
        }
    }
}
