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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.intenttask.R;

import statemachine.Flow;
import statemachine.Flows;
import statemachine.Reply;
import statemachine.Step;
import statemachine.StepContext;

import java.util.HashMap;

import storage.UriGrant;
import storage.UriResolver;

import backup.ExportFragment;
import backup.ImportFragment;

import permission.PermissionHelper;
import permission.PermissionHost;

import theme.ThemedContext;

public class MainActivity extends Activity
        implements Preference.OnPreferenceClickListener, PermissionHost {
    private final static int RF_SDCARD = 4;
    private final static int RF_ROOT = 3;
    private final static int RF_EXPORT = 1;
    private final static int RF_IMPORT = 2;
    private final static int BATTERY_EXCEPTION = 5;

    private final Step askPermsStep = Flows.step("ASK_PERMS");
    private final Step askDozeStep = Flows.step("ASK_DOZE");
    private final Step showOverlayMsgStep = Flows.step("SHOW_OVERLAY_MSG");
    private final Step showOverlayStep = Flows.step("SHOW_OVERLAY");
    private final Step abortStep = Flows.step("ABORT");

    private final Reply onPermReplied = Flows.reply("onPermReplied");
    private final Reply onDozeReplied = Flows.reply("onDozeReplied");
    private final Reply onOverlayMsgNotApplicableOrNegReplied = Flows
            .reply("onOverlayMsgNotApplicableOrNegReplied");
    private final Reply onOverlayMsgPosReplied = Flows.reply("onOverlayMsgPosReplied");

    private final PermissionHelper permissionHelper = new PermissionHelper(this);
    private Flow flow;
    private UriResolver grantHelper;
    private AlertDialog permissionDialog;

    @TargetApi(Build.VERSION_CODES.M)
    private void setupFlow() {
        // Permissions first, then battery exemption, then the overlay message
        flow = Flows.from(askPermsStep, "main")
                .transit(onPermReplied.to(askDozeStep)
                        .then(onDozeReplied.to(showOverlayMsgStep)
                                .then(onOverlayMsgPosReplied.end(showOverlayStep),
                                        onOverlayMsgNotApplicableOrNegReplied.end(abortStep))))
                .build();

        askDozeStep.whenEnter((s, c) -> onDozeStep(s, c));
        askPermsStep.whenEnter((s, c) -> onPermStep(s, c));
        showOverlayMsgStep.whenEnter((s, c) -> onOverlayMsgStep(s, c));
        showOverlayStep.whenEnter((s, c) -> onOverlayStep(s, c));
    }

    private void onDozeStep(final Step step, final StepContext context) {
        if (ensureBatteryExemption()) {
            onDozeReplied.trigger(context);
        }
    }

    private void onPermStep(final Step step, final StepContext context) {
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

    private void onOverlayMsgStep(final Step step, final StepContext context) {
        if (canDrawOverlays(this)) {
            onOverlayMsgNotApplicableOrNegReplied.trigger(context);
            return;
        }
        if (showOverlayDialog()) {
            onOverlayMsgNotApplicableOrNegReplied.trigger(context);
        }
    }

    private void onOverlayStep(final Step step, final StepContext context) {
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
        catch (Exception ignored) {}
    }

    private void onOverlayMsgPositive(final CheckBox cb,
            final DialogInterface paramDialogInterface, final int paramInt) {
        if (cb.isChecked()) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("dont_show_again_overlay_perm", true).apply();
        }
        onOverlayMsgPosReplied.trigger(flow.getContext());
    }

    private void onOverlayMsgNegative(final CheckBox cb,
            final DialogInterface paramDialogInterface, final int paramInt) {
        if (cb.isChecked()) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("dont_show_again_overlay_perm", true).apply();
        }
        onOverlayMsgNotApplicableOrNegReplied.trigger(flow.getContext());
    }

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
                    startActivityForResult(intent, BATTERY_EXCEPTION);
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

    private boolean showOverlayDialog() {
        if (!PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("dont_show_again_overlay_perm", false)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            @SuppressLint("InflateParams") final View view = LayoutInflater
                    .from(new ThemedContext(this, R.style.MyCustomDialog))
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
        else if (requestCode == BATTERY_EXCEPTION) {
            onDozeReplied.trigger(flow.getContext());
        }
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_main);
        setupFlow();
        if (icicle != null) {
            flow.restore(icicle);
        }
        flow.start();
        grantHelper = new UriResolver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
    }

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
                final UriGrant item = grantHelper.findGrant("defroot");
                if (item != null && item.isGranted(this)) {
                    Toast.makeText(this, R.string.already_granted, Toast.LENGTH_SHORT).show();
                }
                else {
                    startActivityForResult(grantHelper.primaryRootIntent(this), RF_ROOT);
                }
                return true;
            case "grant_sdcard":
                final UriGrant item2 = grantHelper.findGrant("defsdcard");
                if (item2 != null && item2.isGranted(this)) {
                    Toast.makeText(this, R.string.already_granted, Toast.LENGTH_SHORT).show();
                }
                else {
                    final Intent intent = grantHelper.sdcardIntent(this);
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

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        flow.save(outState);
    }

    public static boolean canDrawOverlays(final Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context));
    }

    @Override
    public PermissionHelper getPermissionHelper() {
        return permissionHelper;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        onPermReplied.trigger(flow.getContext());
    }
}
