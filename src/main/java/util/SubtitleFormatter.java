package util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenrotro.intenttask.R;

/**
 * Builds an editor's subtitle from the host's breadcrumb.
 */
public final class SubtitleFormatter {

    private SubtitleFormatter() {
    }

    /**
     * The host's breadcrumb followed by the title, or just the title when there is no breadcrumb.
     */
    public static String format(Context context, Intent hostIntent, String title) {
        // A missing host intent or breadcrumb extra falls back to the title alone.
        String breadcrumb = hostIntent == null ? null
                : hostIntent.getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
        if (TextUtils.isEmpty(breadcrumb)) return title;
        // The format string takes the breadcrumb, then the title.
        return context.getString(R.string.breadcrumb_format, breadcrumb, title);
    }
}
