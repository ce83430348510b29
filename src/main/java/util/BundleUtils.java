package util;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns a result's extras into variables returned to the host.
 */
public final class BundleUtils {

    /** Host array variable listing the variables that copyVariables created. */
    private static final String VARIABLES_LIST = "%itvars";

    private BundleUtils() {
    }

    /**
     * Copies every extra of src into dst as a host variable (%lowercase name): String[] and
     * ArrayList of String stay arrays, other values become strings, null values are skipped. The
     * created names are listed under %itvars. src may be null.
     */
    @SuppressWarnings({"deprecation", "unchecked"})
    public static void copyVariables(Bundle src, Bundle dst) {
        if (src == null) return;
        ArrayList<String> names = new ArrayList<>();
        for (String key : src.keySet()) {
            // Bundle.get is deprecated but reads values of any type.
            Object value = src.get(key);
            if (value == null) continue;
            String name = toVariableName(key);
            if (value instanceof String[]) {
                // Different keys can give one name (Foo and foo); the later key in keySet order
                // overwrites.
                dst.putStringArray(name, (String[]) value);
            } else if (isStringList(value)) {
                dst.putStringArrayList(name, (ArrayList<String>) value);
            } else {
                dst.putString(name, String.valueOf(value));
            }
            // A colliding name is listed only once.
            if (!names.contains(name)) names.add(name);
        }
        // No %itvars is written when nothing was copied.
        if (names.size() > 0) dst.putStringArrayList(VARIABLES_LIST, names);
    }

    /**
     * The key lowercased, characters outside [a-z0-9_] replaced by '_', with a leading '%'.
     */
    private static String toVariableName(String key) {
        // One leading % is dropped so it is not doubled.
        String name = key.startsWith("%") ? key.substring(1) : key;
        // Locale.US keeps lowercasing independent of the device locale. Example: "Result-Code"
        // becomes "%result_code".
        return "%" + name.toLowerCase(Locale.US).replaceAll("[^a-z0-9_]", "_");
    }

    private static boolean isStringList(Object value) {
        // Only an ArrayList counts; an empty one counts as a string list.
        if (!(value instanceof ArrayList)) return false;
        for (Object item : (List<?>) value) {
            if (!(item instanceof String)) return false;
        }
        return true;
    }
}
