package dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog built with its texts and flags, shown later by the caller.
 */
public class WaitDialog extends ProgressDialog {

    public WaitDialog(Context context) {
        super(context);
    }

    /**
     * Only configures the dialog; the caller must call show(). With cancelable false, back and
     * outside taps leave it open.
     */
    public static WaitDialog create(Context context, CharSequence title, CharSequence message,
                                    boolean indeterminate, boolean cancelable) {
        WaitDialog dialog = new WaitDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
