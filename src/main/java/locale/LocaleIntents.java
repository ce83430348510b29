package locale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.URISyntaxException;

/**
 * Plug-in side of the host protocol: the Locale extras and the host extensions that go with them.
 * Every capability check treats missing extras as "not supported".
 */
public final class LocaleIntents {

    /**
     * Every key built from this prefix must match the host's key exactly.
     */
    private static final String EXTRAS_PREFIX = "net.dinglisch.android.tasker.extras.";

    /** Int flags the host puts on every intent it sends to a plug-in. */
    public static final String EXTRA_HOST_CAPABILITIES = EXTRAS_PREFIX + "HOST_CAPABILITIES";
    /** Host capability: a condition may return variables. */
    public static final int CAPABILITY_CONDITION_RETURN_VARIABLES = 4;
    /** Host capability: variables in the keys listed by VARIABLE_REPLACE_KEYS are replaced at fire time. */
    public static final int CAPABILITY_FIRE_VARIABLE_REPLACEMENT = 8;
    /** Host capability: relevant variables are exchanged with the editor. */
    public static final int CAPABILITY_RELEVANT_VARIABLES = 16;
    /** Host capability: a setting may ask the host to wait for its result. */
    public static final int CAPABILITY_SYNCHRONOUS_EXECUTION = 32;

    /** String on FIRE_SETTING: the intent to broadcast when a pending action finishes. */
    public static final String EXTRA_COMPLETION_INTENT = EXTRAS_PREFIX + "COMPLETION_INTENT";
    /** Int added to the completion intent. */
    public static final String EXTRA_RESULT_CODE = EXTRAS_PREFIX + "RESULT_CODE";
    /** Bundle of returned variables (completion intent, condition result extras). */
    public static final String EXTRA_VARIABLES = EXTRAS_PREFIX + "VARIABLES";
    /** Bundle of hints on FIRE_SETTING. */
    public static final String EXTRA_HINTS = EXTRAS_PREFIX + "HINTS";
    /** Int in the hints: how long the host waits for the result, in ms. */
    public static final String HINT_TIMEOUT = EXTRAS_PREFIX + "hints.TIMEOUT";
    /** Int on the edit result: how long the host should wait for a pending result, in ms. */
    public static final String EXTRA_REQUESTED_TIMEOUT = EXTRAS_PREFIX + "REQUESTED_TIMEOUT";
    /** String in the config bundle: space-separated keys whose values the host replaces. */
    public static final String EXTRA_VARIABLE_REPLACE_KEYS = EXTRAS_PREFIX + "VARIABLE_REPLACE_KEYS";
    /** Bundle on REQUEST_QUERY, copied by the host into the QUERY_CONDITION it sends. */
    public static final String EXTRA_PASS_THROUGH_DATA = EXTRAS_PREFIX + "PASS_THROUGH_DATA";
    /** String[] of "%name\nLabel\nDescription" entries. */
    public static final String EXTRA_RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";

    private LocaleIntents() {
    }

    /**
     * Tests one bit. A missing bundle or key reads as 0, so the capability counts as unsupported.
     */
    private static boolean hasCapability(Bundle hostExtras, int capability) {
        if (hostExtras == null) return false;
        return (hostExtras.getInt(EXTRA_HOST_CAPABILITIES, 0) & capability) != 0;
    }

    /**
     * Whether the host exchanges relevant variables with the editor.
     */
    public static boolean supportsVariables(Bundle hostExtras) {
        return hasCapability(hostExtras, CAPABILITY_RELEVANT_VARIABLES);
    }

    /**
     * The names of the host's relevant variables (the part of each entry before the first newline),
     * or null when it sent none.
     */
    public static String[] getVariables(Bundle hostExtras) {
        // An empty array is treated like a missing one and also returns null.
        if (hostExtras == null) return null;
        String[] entries = hostExtras.getStringArray(EXTRA_RELEVANT_VARIABLES);
        if (entries == null || entries.length == 0) return null;
        String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            int end = entries[i].indexOf('\n');
            // "%batt\nBattery\nLevel" gives "%batt". An entry without a newline is used whole.
            names[i] = end < 0 ? entries[i] : entries[i].substring(0, end);
        }
        return names;
    }

    /**
     * Lists the variables this setting or condition sets, on the edit result.
     */
    public static void addVariables(Intent result, String[] vars) {
        // Full "%name\nLabel\nDescription" entries go to the host.
        result.putExtra(EXTRA_RELEVANT_VARIABLES, vars);
    }

    /**
     * Puts the returned variables into a condition's result extras.
     */
    public static void addVariables(Bundle resultExtras, Bundle vars) {
        resultExtras.putBundle(EXTRA_VARIABLES, vars);
    }

    /**
     * Extras of the FIRE_SETTING intent.
     */
    public static final class Extras {
        private Extras() {
        }

        /**
         * The host's timeout hint in ms, or -1 when it gave none.
         */
        public static int getTimeout(Bundle fireExtras) {
            // -1 covers three cases: no fire extras, no hints bundle, or no timeout in the hints.
            if (fireExtras == null) return -1;
            Bundle hints = fireExtras.getBundle(EXTRA_HINTS);
            if (hints == null) return -1;
            return hints.getInt(HINT_TIMEOUT, -1);
        }
    }

    /**
     * Setting-side extensions: completion, variable replacement and the requested timeout.
     */
    public static final class LocaleIntentExtras {
        private LocaleIntentExtras() {
        }

        /**
         * Tells the host that a pending action finished: broadcasts the fire intent's completion
         * intent with the result code and, when given, the variables. Returns whether it was sent.
         */
        public static boolean signalFinish(Context context, Intent fireIntent, int resultCode, Bundle vars) {
            if (fireIntent == null) return false;
            // A missing completion extra means the host wants no completion signal, so nothing is
            // sent.
            String uri = fireIntent.getStringExtra(EXTRA_COMPLETION_INTENT);
            if (uri == null) return false;
            Intent completion;
            try {
                // The extra is an intent URI. A malformed one returns false without broadcasting.
                completion = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                return false;
            }
            completion.putExtra(EXTRA_RESULT_CODE, resultCode);
            // When vars is null, the variables extra is left off instead of sent empty.
            if (vars != null) completion.putExtra(EXTRA_VARIABLES, vars);
            // Delivery goes wherever the parsed intent's own component or package points.
            context.sendBroadcast(completion);
            return true;
        }

        /**
         * Whether the host that opened the editor replaces variables in listed keys at fire time.
         */
        public static boolean supportsSensitiveVariables(Activity activity) {
            // Reads the editor activity's launch extras, which is where the host puts its
            // capabilities.
            return hasCapability(activity.getIntent().getExtras(), CAPABILITY_FIRE_VARIABLE_REPLACEMENT);
        }

        /**
         * Names the config keys whose values the host replaces variables in.
         */
        public static void setSensitiveVariables(Bundle config, String[] keys) {
            // Joined with single spaces, so {"url", "text"} becomes "url text". Keys must
            // therefore contain no spaces.
            config.putString(EXTRA_VARIABLE_REPLACE_KEYS, TextUtils.join(" ", keys));
        }

        /**
         * Whether the host can wait for a setting's result (synchronous execution).
         */
        public static boolean supportsSynchronousExecution(Bundle hostExtras) {
            return hasCapability(hostExtras, CAPABILITY_SYNCHRONOUS_EXECUTION);
        }

        /**
         * Asks the host to wait up to ms for a pending result.
         */
        public static void putRequestedTimeout(Intent result, int ms) {
            // ms is in milliseconds.
            result.putExtra(EXTRA_REQUESTED_TIMEOUT, ms);
        }
    }

    /**
     * Condition-side capabilities.
     */
    public static final class Host {
        private Host() {
        }

        /**
         * Whether the querying host accepts variables in a condition's result.
         */
        public static boolean supportsVariables(Bundle queryExtras) {
            // Reads the QUERY_CONDITION extras, not the editor's.
            return hasCapability(queryExtras, CAPABILITY_CONDITION_RETURN_VARIABLES);
        }
    }

    /**
     * The pass-through data of REQUEST_QUERY, returned by the host in QUERY_CONDITION.
     */
    public static final class IntentBundler {
        private IntentBundler() {
        }

        public static boolean containsBundle(Bundle extras) {
            // Null extras count as having no pass-through data.
            return extras != null && extras.containsKey(EXTRA_PASS_THROUGH_DATA);
        }

        public static Bundle getBundle(Intent intent) {
            // Null when the host returned no pass-through data.
            return intent.getBundleExtra(EXTRA_PASS_THROUGH_DATA);
        }

        public static void attach(Intent intent, Bundle bundle) {
            // Any earlier pass-through bundle on the intent is replaced.
            intent.putExtra(EXTRA_PASS_THROUGH_DATA, bundle);
        }
    }
}
