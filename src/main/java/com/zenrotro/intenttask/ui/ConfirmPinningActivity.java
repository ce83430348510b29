/*
 * Confirms a pin-shortcut request sent to this app as launcher. It reads the
 * LauncherApps.PinItemRequest from the launching intent and shows a dialog that names the
 * shortcut. Accepting pins the shortcut and opens LauncherActivity with the STORE action. The
 * negative button and back only close the activity.
 */
package com.zenrotro.intenttask.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.zenrotro.intenttask.R;

@TargetApi(Build.VERSION_CODES.O)
public class ConfirmPinningActivity extends Activity {

    /**
     * Picks the most descriptive text available: the long label, then the short label, and the
     * shortcut id when neither is set.
     */
    private CharSequence pinLabel(LauncherApps.PinItemRequest request) {
        ShortcutInfo si = request.getShortcutInfo();
        if (si.getLongLabel() != null) {
            return si.getLongLabel();
        }
        else if (si.getShortLabel() != null) {
            return si.getShortLabel();
        }

        return si.getId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LauncherApps launcherApps = (LauncherApps) getSystemService(LAUNCHER_APPS_SERVICE);

        // Requests are dropped unless this app is the current default launcher; the activity
        // closes without showing any UI.
        if (launcherApps == null || !LauncherActivity.isDefaultLauncher(this)) {
            finish();
            return;
        }

        final LauncherApps.PinItemRequest pinItemRequest = launcherApps.getPinItemRequest(getIntent());
        if (pinItemRequest == null) {
            finish();
            return;
        }

        // Wrapping the context in AppTheme styles the dialog whatever theme the activity itself
        // has.
        Context ctx = new ContextThemeWrapper(this, R.style.AppTheme);
        AlertDialog alertDialog = new AlertDialog.Builder(ctx)
                .setMessage(getString(R.string.pinning_msg, pinLabel(pinItemRequest)))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConfirmPinningActivity.this.finish();
                    }
                })
                .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // accept() pins the shortcut before LauncherActivity receives the STORE
                        // action.
                        pinItemRequest.accept();
                        Intent intent = new Intent(ConfirmPinningActivity.this, LauncherActivity.class);
                        intent.setAction("com.zenrotro.intenttask.services.action.STORE");
                        ConfirmPinningActivity.this.startActivity(intent);
                        ConfirmPinningActivity.this.finish();
                    }
                })
                .setOnCancelListener(dialog -> ConfirmPinningActivity.this.finish())
                .create();
        alertDialog.show();
    }
}
