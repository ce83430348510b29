/*
 * Handles the Locale plug-in fire broadcast. onReceive checks the action and bundle, reads an
 * operation index from the bundle and hands off to one helper per operation. The helpers can
 * launch an app found by its label, start a parsed shortcut intent, send a user-built intent to an
 * activity, service or broadcast, forward processed text locally, change the default launcher,
 * toggle preferences and share activities, or pass shortcut requests to LauncherActivity. Each
 * activity this class starts itself goes through startActivityIfAllowed. Operations that report
 * their result later set result code 3 and pass the original fire intent along as feedback, and
 * most failures end in finishAction(false).
 */
package com.zenrotro.intenttask.receivers;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.services.MonitorAppService;
import com.zenrotro.intenttask.services.ProxyService;
import com.zenrotro.intenttask.ui.LauncherActivity;
import com.zenrotro.intenttask.ui.ProxyActivity;

import java.util.List;
import java.util.Locale;

import intenttask.PluginIntentChecker;
import intenttask.Operation;

import app.intent.NotificationHelper;

import app.intent.IntentBuilder;

import locale.LocaleIntents;

import permission.PermissionHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import receiver.PluginReceiver;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in.
 */

public class FireReceiver extends PluginReceiver {

    public FireReceiver() {
        super(true);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // Any other action is logged and ignored before the bundle is read, so only fire
        // broadcasts reach the operation dispatch.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
        {
            Log.e("IntentTask", String.format(Locale.US, "Received unexpected Intent action %s", intent.getAction()));
            return;
        }
        PluginIntentChecker.checkIntent(intent);

        // The plug-in settings travel inside this nested bundle, and every helper below reads its
        // parameters only from it.
        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

        PluginIntentChecker.checkBundle(bundle);

        // An invalid bundle returns here without calling finishAction.
        if (!isBundleValid(bundle)) return;
        // Any exception thrown by a helper lands in the catch below and ends the action with
        // finishAction(false). Examples are an out-of-range operation index or an invalid regular
        // expression in launchAppByLabel.
        try {
            // A missing key reads as 0, which selects the enum constant with ordinal 0.
            int op = bundle.getInt("com.zenrotro.intenttask.extra.OPERATION");
            // The stored integer is an ordinal, so the enum order must match the order used when
            // the bundle was saved. A value such as 99 throws ArrayIndexOutOfBoundsException,
            // which the surrounding catch handles.
            Operation operation = Operation.values()[op];
            switch (operation) {
                case LAUNCH_APP:
                    launchAppByLabel(context, bundle);
                    break;
                case TEXT_PROCESSED:
                    // Intent.EXTRA_PROCESS_TEXT exists only from API 23, so older devices silently
                    // skip this operation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent i = new Intent("com.zenrotro.intenttask.action.PROCESSED_TEXT");
                        i.putExtra(Intent.EXTRA_PROCESS_TEXT, bundle.getString("com.zenrotro.intenttask.extra.TEXT"));
                        // The broadcast is local, so only receivers registered in this app's
                        // process through LocalBroadcastManager get the text.
                        LocalBroadcastManager.getInstance(context).sendBroadcast((i));
                    }
                    break;
                case CHANGE_LAUNCHER:
                    final String component = bundle.getString("com.zenrotro.intenttask.extra.LAUNCHER");
                    LauncherActivity.setDefaultLauncher(context, component);
                    break;
                case LAUNCH_APP_SHORTCUT:
                    requestLaunchAppShortcut(context, intent, bundle);
                    break;
                case DELETE_PINNED_SHORTCUT:
                    requestDeletePinnedShortcut(context, intent, bundle);
                    break;
                case SEND_INTENT:
                    sendIntent(context, intent, bundle);
                    break;
                case LAUNCH_SHORTCUT:
                    launchShortcut(context, bundle);
                    break;
                case FIRE_SETTINGS:
                    applySetting(context, bundle);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            finishAction(false);
        }
    }

    /**
     * Stores one app preference chosen by the integer setting and applies its side effect: the
     * app-monitor service, the polling time or a share activity. Values outside 0 to 5 do nothing,
     * and devices below API 22 return at once.
     */
    private void applySetting(Context context, Bundle bundle) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return;
        boolean enabled;
        int setting = bundle.getInt("com.zenrotro.intenttask.extra.SETTING");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        switch (setting) {
            // Saves the monitoring flag and then starts or stops MonitorAppService to match it.
            case 0:
                enabled = bundle.getBoolean("com.zenrotro.intenttask.extra.BOOLEAN");
                pref.edit().putBoolean("listen_for_apps_event", enabled).apply();
                if (enabled) {
                    Intent monitor = new Intent(context, MonitorAppService.class);
                    PluginReceiver.startService(context, monitor);
                } else {
                    Intent monitor = new Intent(context, MonitorAppService.class);
                    context.stopService(monitor);
                }
                break;
            case 1:
                // The empty default makes a missing value fail parseInt, so the setting is skipped
                // instead of stored.
                final String text = bundle.getString("com.zenrotro.intenttask.extra.TEXT", "");
                int number;
                try {
                    number = Integer.parseInt(text);
                } catch (NumberFormatException ignored) {
                    break;
                }
                // Only 1 to 60 is stored. For example, "15" saves 15, while "0", "61" or "abc"
                // leave the old value in place.
                if (number < 1 || number > 60) break;
                pref.edit().putInt("foreground_polling_time", number).apply();
                break;
            case 2:
                enabled = bundle.getBoolean("com.zenrotro.intenttask.extra.BOOLEAN");
                pref.edit().putBoolean("show_share", enabled).apply();
                // Each of cases 2 to 5 keeps a preference and the enabled state of one share
                // activity in step.
                setActivityEnabled(context, enabled, ".ShareSendActivity");
                break;
            case 3:
                enabled = bundle.getBoolean("com.zenrotro.intenttask.extra.BOOLEAN");
                pref.edit().putBoolean("show_share_command", enabled).apply();
                setActivityEnabled(context, enabled, ".ShareCommandSendActivity");
                break;
            case 4:
                enabled = bundle.getBoolean("com.zenrotro.intenttask.extra.BOOLEAN");
                pref.edit().putBoolean("show_view", enabled).apply();
                setActivityEnabled(context, enabled, ".ShareViewActivity");
                break;
            case 5:
                enabled = bundle.getBoolean("com.zenrotro.intenttask.extra.BOOLEAN");
                pref.edit().putBoolean("show_view_command", enabled).apply();
                setActivityEnabled(context, enabled, ".ShareCommandViewActivity");
                break;
        }
    }

    /**
     * Builds the component name by appending the suffix to the package name. For example, the
     * package plus ".ShareSendActivity" names that activity inside this app. DONT_KILL_APP keeps
     * the running process alive while the setting changes.
     */
    public static void setActivityEnabled(Context context, boolean enable, String shareActivity) {
        PackageManager pm = context.getPackageManager();
        ComponentName comp = new ComponentName(context, context.getPackageName() + shareActivity);
        if (!enable) {
            pm.setComponentEnabledSetting(comp, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } else {
            pm.setComponentEnabledSetting(comp, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Asks LauncherActivity to delete a pinned shortcut. It needs API 25, where app shortcuts
     * first appeared, and on older devices it returns without setting a result.
     */
    private void requestDeletePinnedShortcut(Context context, Intent intent, Bundle bundle) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;
        String packageName = bundle.getString("com.zenrotro.intenttask.extra.PACKAGE");
        String label = bundle.getString("com.zenrotro.intenttask.extra.LABEL");
        String id = bundle.getString("com.zenrotro.intenttask.extra.STRING");
        // A package name is required, plus at least a label or an id. For example, package set,
        // label null and id "a" passes, but an empty package fails at once.
        if (TextUtils.isEmpty(packageName) || (TextUtils.isEmpty(label) && TextUtils.isEmpty(id))) {
            finishAction(false);
            return;
        }
        Intent launcher = new Intent(context, LauncherActivity.class);
        launcher.setAction("com.zenrotro.intenttask.services.action.DELETE_PINNED");
        // The original fire intent goes along so LauncherActivity can report the result once the
        // request is done.
        launcher.putExtra("com.zenrotro.intenttask.services.extra.FEEDBACK", intent);
        launcher.putExtra("com.zenrotro.intenttask.services.extra.ID", id);
        launcher.putExtra("com.zenrotro.intenttask.services.extra.LABEL", label);
        launcher.putExtra("com.zenrotro.intenttask.services.extra.PACKAGE", packageName);
        // NEW_TASK is needed because the start comes from a receiver context, which has no task of
        // its own.
        launcher.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // the result is reported later through the feedback intent
        setResultCode(3);
        startActivityIfAllowed(context, launcher);
    }

    /**
     * Asks LauncherActivity to launch an app shortcut. It uses the same API 25 gate, validation
     * and feedback handoff as requestDeletePinnedShortcut, but a different action.
     */
    private void requestLaunchAppShortcut(Context context, Intent intent, Bundle bundle) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;
        String packageName = bundle.getString("com.zenrotro.intenttask.extra.PACKAGE");
        String label = bundle.getString("com.zenrotro.intenttask.extra.LABEL");
        String id = bundle.getString("com.zenrotro.intenttask.extra.STRING");
        if (TextUtils.isEmpty(packageName) || (TextUtils.isEmpty(label) && TextUtils.isEmpty(id))) {
            finishAction(false);
            return;
        }
        Intent launcher = new Intent(context, LauncherActivity.class);
        launcher.setAction("com.zenrotro.intenttask.services.action.LAUNCH");
        launcher.putExtra("com.zenrotro.intenttask.services.extra.FEEDBACK", intent);
        launcher.putExtra("com.zenrotro.intenttask.services.extra.ID", id);
        launcher.putExtra("com.zenrotro.intenttask.services.extra.LABEL", label);
        launcher.putExtra("com.zenrotro.intenttask.services.extra.PACKAGE", packageName);
        launcher.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // the result is reported later through the feedback intent
        setResultCode(3);

        startActivityIfAllowed(context, launcher);
    }

    /**
     * Finds the first launcher activity whose label matches the filter and starts that app's
     * launch intent, optionally with a data URI and without a recents entry. Only one app is
     * started, in the order that queryIntentActivities returns. If no label matches, nothing
     * happens and no result is set.
     */
    private void launchAppByLabel(Context context, Bundle bundle) {
        String text = bundle.getString("com.zenrotro.intenttask.extra.TEXT_FILTER");
        final String data = bundle.getString("com.zenrotro.intenttask.extra.DATA");
        final boolean matchCase = bundle.getBoolean("com.zenrotro.intenttask.extra.TEXT_CASE");
        final boolean exact = bundle.getBoolean("com.zenrotro.intenttask.extra.TEXT_EXACT");
        final boolean regex = bundle.getBoolean("com.zenrotro.intenttask.extra.TEXT_REGEX");
        final boolean excludeRecents = bundle.getBoolean("com.zenrotro.intenttask.extra.EXCLUDE_RECENT");

        // Without a filter there is nothing to match, so the method returns without launching or
        // reporting.
        if (text == null) return;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : apps) {
            CharSequence appLabel = info.loadLabel(pm);
            if (appLabel == null) continue;
            String label = appLabel.toString();
            // Regex takes precedence over exact, and exact over substring. matchCase has no effect
            // in regex mode.
            if (regex) {
                // String.matches must match the whole label, so "Cam" does not match "Camera" but
                // "Cam.*" does.
                if (label.matches(text)) {
                    Intent intentApp = pm.getLaunchIntentForPackage(info.activityInfo.packageName);
                    // A matching app with no launch intent is skipped, and the search goes on to
                    // the next app.
                    if (intentApp == null) continue;
                    if (data != null) intentApp.setData(Uri.parse(data));
                    if (excludeRecents) intentApp.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivityIfAllowed(context, intentApp);
                    break;
                }
            } else if (exact) {
                if (matchCase) {
                    if (label.equals(text)) {
                        Intent intentApp = pm.getLaunchIntentForPackage(info.activityInfo.packageName);
                        if (intentApp == null) continue;
                        if (data != null) intentApp.setData(Uri.parse(data));
                        if (excludeRecents) intentApp.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivityIfAllowed(context, intentApp);
                        break;
                    }
                } else {
                    if (label.equalsIgnoreCase(text)) {
                        Intent intentApp = pm.getLaunchIntentForPackage(info.activityInfo.packageName);
                        if (intentApp == null) continue;
                        if (data != null) intentApp.setData(Uri.parse(data));
                        if (excludeRecents) intentApp.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivityIfAllowed(context, intentApp);
                        break;
                    }
                }
            } else {
                if (matchCase) {
                    if (label.contains(text)) {
                        Intent intentApp = pm.getLaunchIntentForPackage(info.activityInfo.packageName);
                        if (intentApp == null) continue;
                        if (data != null) intentApp.setData(Uri.parse(data));
                        if (excludeRecents) intentApp.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivityIfAllowed(context, intentApp);
                        break;
                    }
                } else {
                    // Case-insensitive substring match. For example, filter "cam" lowers to "cam"
                    // and label "Camera" lowers to "camera", which contains it. Lowercasing uses
                    // the default locale.
                    if (label.toLowerCase().contains(text.toLowerCase())) {
                        Intent intentApp = pm.getLaunchIntentForPackage(info.activityInfo.packageName);
                        if (intentApp == null) continue;
                        if (data != null) intentApp.setData(Uri.parse(data));
                        if (excludeRecents) intentApp.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivityIfAllowed(context, intentApp);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds a stored shortcut intent from its URI string and starts it in a new task.
     */
    private void launchShortcut(Context context, Bundle bundle) {
        final String intentString = bundle.getString("com.zenrotro.intenttask.extra.INTENT");

        try {
            Intent shortcut = Intent.parseUri(intentString, 0);
            shortcut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityIfAllowed(context, shortcut);
        } catch (SecurityException e) {
            // startActivityIfAllowed catches only ActivityNotFoundException, so a
            // SecurityException from a call shortcut reaches this catch. If the message names
            // CALL_PHONE, the user is asked for that permission so a later run can succeed.
            if (e.getMessage() != null && e.getMessage().contains("CALL_PHONE")) {
                PermissionHelper.requestPermissions(context, new String[] { Manifest.permission.CALL_PHONE }, R.string.phone_permission);
            }
            finishAction(false);
        } catch(Exception e) {
            finishAction(false);
        }
    }

    /**
     * Builds and sends an intent to the chosen target: 0 for an activity, 1 for a service and 2
     * for a broadcast. Other values do nothing. When output is requested, the real send is handed
     * to ProxyActivity or ProxyService, which get the feedback intent, its timeout and the bundle.
     */
    private void sendIntent(Context context, Intent feedback, Bundle bundle) {
        int target = bundle.getInt("com.zenrotro.intenttask.extra.TARGET");
        String actionName = bundle.getString("com.zenrotro.intenttask.extra.ACTION");
        String categoryName = bundle.getString("com.zenrotro.intenttask.extra.CATEGORY");
        String dataString = bundle.getString("com.zenrotro.intenttask.extra.DATA");
        String mimeType = bundle.getString("com.zenrotro.intenttask.extra.MIME");
        String packageName = bundle.getString("com.zenrotro.intenttask.extra.PACKAGE");
        String className = bundle.getString("com.zenrotro.intenttask.extra.CLASS");
        boolean output = bundle.getBoolean("com.zenrotro.intenttask.extra.OUTPUT");
        boolean chooser = bundle.getBoolean("com.zenrotro.intenttask.extra.CHOOSER");
        switch (target) {
            case 0: // activity
                if (!output) {
                    Intent intent = new IntentBuilder(context).buildIntent(
                            actionName, categoryName, dataString,
                            mimeType, packageName, className,
                            bundle.getString("com.zenrotro.intenttask.extra.FLAGS"),
                            bundle.getStringArrayList("com.zenrotro.intenttask.extra.EXTRAS"));

                    // Wraps the intent in a system chooser. The chooser itself needs NEW_TASK,
                    // because it is started from a receiver.
                    if (chooser) {
                        intent = Intent.createChooser(intent, context.getString(R.string.select_app));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    try {
                        // If no activity resolves the intent, nothing is started and no failure is
                        // reported.
                        if (intent.resolveActivity(context.getPackageManager()) != null)
                            startActivityIfAllowed(context, intent);
                    } catch (Exception e) {
                        finishAction(false);
                    }
                } else {
                    // Output can only be returned through an ordered broadcast, so for any other
                    // broadcast this branch does nothing.
                    if (isOrderedBroadcast()) {
                        // the result is reported later through the feedback intent
                        setResultCode(3);
                        final Intent intent = new Intent(context, ProxyActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("com.zenrotro.intenttaask.extra.TIMEOUT", LocaleIntents.Extras.getTimeout(feedback.getExtras()));
                        intent.putExtra("com.zenrotro.intenttaask.extra.FEEDBACK", feedback);
                        intent.putExtra("com.zenrotro.intenttaask.extra.BUNDLE", bundle);
                        startActivityIfAllowed(context, intent);  // ordered broadcast
                    }
                }
                break;
            case 2: // broadcast
                if (!output) {
                    final Intent intent = new IntentBuilder(context).buildIntent(
                            actionName, categoryName, dataString,
                            mimeType, packageName, className,
                            bundle.getString("com.zenrotro.intenttask.extra.FLAGS"),
                            bundle.getStringArrayList("com.zenrotro.intenttask.extra.EXTRAS"));
                    try {
                        // Broadcast errors are ignored, so no failure result is set for them.
                        context.sendBroadcast(intent);
                    } catch (Exception ignored) {
                    }
                } else {
                    if (isOrderedBroadcast()) {
                        // the result is reported later through the feedback intent
                        setResultCode(3);
                        final Intent intent = new Intent(context, ProxyService.class);
                        intent.putExtra("com.zenrotro.intenttaask.extra.TIMEOUT", LocaleIntents.Extras.getTimeout(feedback.getExtras()));
                        intent.putExtra("com.zenrotro.intenttaask.extra.FEEDBACK", feedback);
                        intent.putExtra("com.zenrotro.intenttaask.extra.BUNDLE", bundle);
                        PluginReceiver.startService(context, intent);  // ordered broadcast
                    }
                }
                break;
            case 1: // service
                final Intent intent = new IntentBuilder(context).buildIntent(
                        actionName, categoryName, dataString,
                        mimeType, packageName, className,
                        bundle.getString("com.zenrotro.intenttask.extra.FLAGS"),
                        bundle.getStringArrayList("com.zenrotro.intenttask.extra.EXTRAS"));

                // If the intent has no package, the first service that resolves it supplies the
                // package. Android 5 and later refuse to start a service from an implicit intent.
                // If no service matches, the intent stays implicit and a start failure is reported
                // through finishAction(false).
                if (TextUtils.isEmpty(intent.getPackage())) {
                    List<ResolveInfo> serviceInfoList = context.getPackageManager().queryIntentServices(intent, 0);
                    if (serviceInfoList != null && serviceInfoList.size() > 0)
                        intent.setPackage(serviceInfoList.get(0).serviceInfo.packageName);
                }
                try {
                    PluginReceiver.startService(context, intent);
                } catch (Exception e) {
                    finishAction(false);
                }
                break;
        }
    }

    /**
     * Starts an activity from the receiver. On Android 10 and later it first requires the
     * draw-over-apps permission, because without it background activity starts are blocked.
     * Without that permission it shows a notice and reports failure instead.
     */
    private void startActivityIfAllowed(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!Settings.canDrawOverlays(context)) {
                NotificationHelper.showOverlayPermissionNotice(context);
                finishAction(false);
                return;
            }
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            finishAction(false);
        }
    }
}
