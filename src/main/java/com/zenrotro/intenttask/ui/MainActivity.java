/*
 * Runs a first-run series of prompts through a small state machine, and handles the results of
 * document pickers and storage-access grants started from preference clicks. setupFlow links four
 * states so that entering each one runs a handler. Each handler either fires the advancing event
 * at once or launches a system screen or dialog, leaving the event to a later callback:
 * onRequestPermissionsResult, onActivityResult or a dialog button. onCreate builds the flow,
 * restores any saved position, then starts it. The request code given to startActivityForResult
 * selects the branch that onActivityResult takes.
 */
package com.zenrotro.intenttask.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.intenttask.R;

import statemachine.Event;
import statemachine.Flow;
import statemachine.FlowBuilder;
import statemachine.FlowContext;
import statemachine.State;

import java.util.HashMap;

import storage.UriGrant;
import storage.UriResolver;

import backup.ExportFragment;
import backup.ImportFragment;

import permission.PermissionHelper;
import permission.PermissionHelperHost;

public class MainActivity extends Activity
        implements Preference.OnPreferenceClickListener, PermissionHelperHost {
    /**
     * Request codes matched in onActivityResult to decide what to do with the returned Intent;
     * RF_BATTERY_EXEMPTION only resumes the flow and ignores the result code.
     */
    private final static int RF_SDCARD = 4;
    private final static int RF_ROOT = 3;
    private final static int RF_EXPORT = 1;
    private final static int RF_IMPORT = 2;
    private final static int RF_BATTERY_EXEMPTION = 5;

    /**
     * States of the first-run flow in the order it visits them; ABORT gets no enter handler, so
     * reaching it simply ends the flow.
     */
    private final State askPermsStep = FlowBuilder.state("ASK_PERMS");
    private final State askDozeStep = FlowBuilder.state("ASK_DOZE");
    private final State showOverlayMsgStep = FlowBuilder.state("SHOW_OVERLAY_MSG");
    private final State showOverlayStep = FlowBuilder.state("SHOW_OVERLAY");
    private final State abortStep = FlowBuilder.state("ABORT");

    /**
     * Events that advance the flow; each is fired either directly by a state handler when no user
     * input is needed, or later by a system or dialog callback.
     */
    private final Event onPermReplied = FlowBuilder.event("onPermReplied");
    private final Event onDozeReplied = FlowBuilder.event("onDozeReplied");
    private final Event onOverlayMsgNotApplicableOrNegReplied = FlowBuilder
            .event("onOverlayMsgNotApplicableOrNegReplied");
    private final Event onOverlayMsgPosReplied = FlowBuilder.event("onOverlayMsgPosReplied");

    /**
     * Given this activity at construction, and handed back out through getPermissionHelper as the
     * PermissionHelperHost contract requires.
     */
    private final PermissionHelper permissionHelper = new PermissionHelper(this);
    /**
     * Assigned in setupFlow during onCreate; every callback that fires an event reads the shared
     * context from here through getContext.
     */
    private Flow flow;
    private UriResolver grantHelper;
    /**
     * One slot for the overlay dialog currently shown; showOverlayDialog dismisses any previous
     * one before replacing it, and onDestroy dismisses it so it does not outlive the window.
     */
    private AlertDialog permissionDialog;

    /**
     * From SHOW_OVERLAY_MSG a positive reply finishes at SHOW_OVERLAY, whose handler opens the
     * overlay settings screen, while a negative or not-applicable outcome finishes at ABORT. Enter
     * handlers are attached after build so each state knows what to run when the flow enters it.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setupFlow() {
        // Permissions first, then battery exemption, then the overlay message
        flow = FlowBuilder.from(askPermsStep, "main")
                .transit(onPermReplied.to(askDozeStep)
                        .transit(onDozeReplied.to(showOverlayMsgStep)
                                .transit(onOverlayMsgPosReplied.finish(showOverlayStep),
                                        onOverlayMsgNotApplicableOrNegReplied.finish(abortStep))))
                .build();

        askDozeStep.whenEnter((s, c) -> onDozeStep(s, c));
        askPermsStep.whenEnter((s, c) -> onPermStep(s, c));
        showOverlayMsgStep.whenEnter((s, c) -> onOverlayMsgStep(s, c));
        showOverlayStep.whenEnter((s, c) -> onOverlayStep(s, c));
    }

    /**
     * Advances immediately when ensureBatteryExemption launched nothing; otherwise the flow waits
     * until onActivityResult receives RF_BATTERY_EXEMPTION and fires onDozeReplied.
     */
    private void onDozeStep(final State step, final FlowContext context) {
        if (ensureBatteryExemption()) {
            onDozeReplied.trigger(context);
        }
    }

    /**
     * On Android 13 and later it asks for the notification permission. A true result from
     * requestIfNeeded fires the event at once, while false leaves it to
     * onRequestPermissionsResult. Earlier versions have no runtime notification permission, so the
     * step passes straight through.
     */
    private void onPermStep(final State step, final FlowContext context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            HashMap<String, Integer> permissions = new HashMap<>();
            permissions.put(Manifest.permission.POST_NOTIFICATIONS, 0);
            if (permissionHelper.requestIfNeeded(permissions, 6)) {
                onPermReplied.trigger(context);
            }
        }
        else {
            onPermReplied.trigger(context);
        }
    }

    /**
     * When overlays are already allowed, the message is skipped and the flow ends at ABORT. A true
     * result from showOverlayDialog means the user opted out earlier and leads to the same
     * outcome. Otherwise the dialog buttons decide the next event.
     */
    private void onOverlayMsgStep(final State step, final FlowContext context) {
        if (canDrawOverlays(this)) {
            onOverlayMsgNotApplicableOrNegReplied.trigger(context);
            return;
        }
        if (showOverlayDialog()) {
            onOverlayMsgNotApplicableOrNegReplied.trigger(context);
        }
    }

    /**
     * Opens the system overlay-permission screen for this package; a failure to launch is
     * swallowed because the flow has already reached its final state.
     */
    private void onOverlayStep(final State step, final FlowContext context) {
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
        catch (Exception ignored) {}
    }

    /**
     * Saves the don't-show-again choice before advancing, so a later run takes the opt-out branch
     * of showOverlayDialog and never reaches this dialog.
     */
    private void onOverlayMsgPositive(final CheckBox cb,
            final DialogInterface dialog, final int which) {
        if (cb.isChecked()) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("dont_show_again_overlay_perm", true).apply();
        }
        onOverlayMsgPosReplied.trigger(flow.getContext());
    }

    /**
     * Same persistence as the positive handler, but the flow ends at ABORT instead of opening
     * overlay settings.
     */
    private void onOverlayMsgNegative(final CheckBox cb,
            final DialogInterface dialog, final int which) {
        if (cb.isChecked()) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("dont_show_again_overlay_perm", true).apply();
        }
        onOverlayMsgNotApplicableOrNegReplied.trigger(flow.getContext());
    }

    /**
     * Returns true when nothing was launched and the caller may advance at once. That covers
     * Android below 6, an unavailable PowerManager, an app that is already exempt, and a request
     * screen that fails to start. It returns false only after the request screen was started, so
     * the flow waits for onActivityResult.
     */
    @SuppressLint("BatteryLife")
    private boolean ensureBatteryExemption() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Intent intent = new Intent();
            final String pkg = getPackageName();
            final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isIgnoringBatteryOptimizations(pkg)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + pkg));
                try {
                    startActivityForResult(intent, RF_BATTERY_EXEMPTION);
                }
                catch (Exception e) {
                    return true;
                }
            }
            else {
                return true;
            }
        }
        else {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the user has opted out, so the caller skips the message, and false after
     * showing the dialog. The dialog is not cancelable, so one of its two buttons always fires an
     * event and the flow cannot stall at this step.
     */
    private boolean showOverlayDialog() {
        if (!PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("dont_show_again_overlay_perm", false)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            @SuppressLint("InflateParams") final View view = LayoutInflater
                    .from(new ContextThemeWrapper(this, R.style.MyCustomDialog))
                    .inflate(R.layout.dont_show_again, null);

            final CheckBox cb = view.findViewById(R.id.checkBox);
            ((TextView) view.findViewById(R.id.message)).setText(R.string.overlay_permission);

            builder.setTitle(R.string.info).setView(view).setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            (dlg, which) -> onOverlayMsgPositive(cb, dlg, which))
                    .setNegativeButton(android.R.string.no,
                            (dlg, which) -> onOverlayMsgNegative(cb, dlg, which));

            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }

            permissionDialog = builder.create();
            permissionDialog.show();
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Import and export results go to a headless fragment added under its tag, built from the
     * chosen document Uri; a cancelled picker or null data does nothing. Storage grants are saved
     * under the keys defroot and defsdcard, which onPreferenceClick later reads back.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == RF_IMPORT) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    final ImportFragment fragment = ImportFragment.forUri(data.getData());
                    getFragmentManager().beginTransaction().add(fragment, ImportFragment.TAG)
                            .commit();
                }
            }
        }
        else if (requestCode == RF_EXPORT) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    final ExportFragment fragment = ExportFragment.forUri(data.getData());
                    getFragmentManager().beginTransaction().add(fragment, ExportFragment.TAG)
                            .commit();
                }
            }
        }
        else if (requestCode == RF_ROOT) {
            if (resultCode == RESULT_OK && data != null) {
                grantHelper.saveGrant(this, "defroot", data);
            }
        }
        else if (requestCode == RF_SDCARD) {
            if (resultCode == RESULT_OK && data != null) {
                grantHelper.saveGrant(this, "defsdcard", data);
            }
        }
        else if (requestCode == RF_BATTERY_EXEMPTION) {
            // Fires whatever the result code, so the flow continues whether the user granted or
            // declined the exemption.
            onDozeReplied.trigger(flow.getContext());
        }
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_main);
        // The flow is built first so its states exist when restoreState and then start are applied
        // to it.
        setupFlow();
        if (icicle != null) {
            flow.restoreState(icicle);
        }
        flow.start(new FlowContext());
        // Created after the flow starts; only preference clicks and activity results read it, and
        // both come after onCreate.
        grantHelper = new UriResolver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
    }

    /**
     * Returns true when the click was handled, and false for an unknown key or when a document
     * picker cannot be started. Export asks to create a plain-text document prefilled with
     * ExportFragment's default name, and import asks to open one. The grant cases show a toast
     * instead of asking again while a stored grant is still valid; the SD card case also reports
     * when no intent could be built.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean onPreferenceClick(final Preference preference) {
        switch (preference.getKey()) {
            case "export":
                final Intent cd = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                cd.addCategory(Intent.CATEGORY_OPENABLE);
                cd.setType("text/plain");
                cd.putExtra(Intent.EXTRA_TITLE, ExportFragment.defaultFileName(this));
                try {
                    startActivityForResult(cd, RF_EXPORT);
                }
                catch (Exception e) {
                    return false;
                }
                return true;
            case "import":
                final Intent od = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                od.addCategory(Intent.CATEGORY_OPENABLE);
                od.setType("text/plain");
                try {
                    startActivityForResult(od, RF_IMPORT);
                }
                catch (Exception e) {
                    return false;
                }
                return true;
            case "grant_primary":
                final UriGrant rootGrant = grantHelper.getGrant("defroot");
                if (rootGrant != null && rootGrant.isGranted(this)) {
                    Toast.makeText(this, R.string.already_granted, Toast.LENGTH_SHORT).show();
                }
                else {
                    startActivityForResult(grantHelper.createRootAccessIntent(this), RF_ROOT);
                }
                return true;
            case "grant_sdcard":
                final UriGrant sdcardGrant = grantHelper.getGrant("defsdcard");
                if (sdcardGrant != null && sdcardGrant.isGranted(this)) {
                    Toast.makeText(this, R.string.already_granted, Toast.LENGTH_SHORT).show();
                }
                else {
                    final Intent intent = grantHelper.createSdCardIntent(this);
                    if (intent == null) {
                        Toast.makeText(this, R.string.sdcard_not_found, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        startActivityForResult(intent, RF_SDCARD);
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Saves the flow's position so onCreate can restore it after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        flow.saveState(outState);
    }

    /**
     * Below Android 10 this always returns true, so the overlay message is skipped entirely on
     * those versions.
     */
    public static boolean canDrawOverlays(final Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context));
    }

    @Override
    public PermissionHelper getPermissionHelper() {
        return permissionHelper;
    }

    /**
     * Any answer, granted or denied, advances the flow; the permissions and grant results are not
     * inspected.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        onPermReplied.trigger(flow.getContext());
    }
}
