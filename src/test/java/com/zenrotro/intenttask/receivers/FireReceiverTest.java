/*
 * Drives FireReceiver by sending FIRE_SETTING as ordered broadcasts with bundles from the
 * verifiers' create methods, then checks what the app started, broadcast, stored or reported.
 * Results come back two ways: the result code the ordered broadcast ends with, which fire returns,
 * and a later completion intent with action DONE, which completion picks out of the recorded
 * broadcasts. When the work continues in ProxyActivity, ProxyService or LauncherActivity, fire
 * returns 3, and the test builds that component itself with Robolectric and idles the main looper
 * to let it finish. The Launcher shadow answers shortcut queries from a static list and records
 * start and pin calls; setUp clears both lists and grants overlay permission before each test.
 */
package com.zenrotro.intenttask.receivers;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.services.MonitorAppService;
import com.zenrotro.intenttask.services.ProxyService;
import com.zenrotro.intenttask.ui.LauncherActivity;
import com.zenrotro.intenttask.ui.MainActivity;
import com.zenrotro.intenttask.ui.ProxyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import intenttask.ChangeLauncherVerifier;
import intenttask.DeletePinnedShortcutVerifier;
import intenttask.FireSettingsVerifier;
import intenttask.LaunchAppShortcutVerifier;
import intenttask.LaunchAppVerifier;
import intenttask.LaunchShortcutVerifier;
import intenttask.ReceivedIntentVerifier;
import intenttask.SendIntentVerifier;
import intenttask.TextProcessedVerifier;
import locale.LocaleIntents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * FIRE_SETTING as the host sends it (an ordered broadcast with a completion intent) into the
 * manifest's FireReceiver, with bundles made by the verifiers' create methods, as the editors make them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FireReceiverTest.Launcher.class)
public class FireReceiverTest {
    /**
     * Action of the completion intent; fireIntent embeds it and completion filters by it, so other
     * recorded broadcasts are ignored.
     */
    private static final String DONE = "host.action.DONE";
    private Application app;
    private String pkg;

    /** LauncherApps as a launcher sees it: Robolectric's shadow cannot start or list pinned shortcuts. */
    @Implements(LauncherApps.class)
    public static class Launcher extends ShadowLauncherApps {
        /**
         * Static, because Robolectric creates the shadow instances and the test can reach them
         * only through the class; being static, they outlive a test, hence the clearing in setUp.
         */
        static final List<ShortcutInfo> shortcuts = new ArrayList<>();
        static final List<String> calls = new ArrayList<>();

        /**
         * The same list for any query and user, so any filtering by package, id or pinned state is
         * done by the code under test.
         */
        @Implementation
        protected List<ShortcutInfo> getShortcuts(LauncherApps.ShortcutQuery query, UserHandle user) {
            return shortcuts;
        }

        @Implementation
        protected void startShortcut(String pkg, String id, Rect bounds, Bundle opts, UserHandle user) {
            // Recorded as "start pkg/id" instead of starting anything; tests compare these
            // strings.
            calls.add("start " + pkg + "/" + id);
        }

        @Implementation
        protected void pinShortcuts(String pkg, List<String> ids, UserHandle user) {
            // The ids list prints in brackets, so pinning compose in com.mail records "pin
            // com.mail[compose]".
            calls.add("pin " + pkg + ids);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        // Activity starts from the receiver need this; the tests about its absence switch it off
        // again.
        ShadowSettings.setCanDrawOverlays(true);
        Launcher.shortcuts.clear();
        Launcher.calls.clear();
    }

    private Intent fireIntent(Bundle bundle) {
        // The completion intent travels as a URI string; setPackage limits the broadcast to this
        // app's receivers.
        return new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").setPackage(pkg)
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle)
                .putExtra(LocaleIntents.EXTRA_COMPLETION_INTENT, new Intent(DONE).toUri(Intent.URI_INTENT_SCHEME));
    }

    private int fire(Bundle bundle) {
        return fire(fireIntent(bundle));
    }

    /** Sends FIRE_SETTING as an ordered broadcast and returns the result code the receivers left. */
    private int fire(Intent fire) {
        // One-element array, since the anonymous receiver cannot assign a local variable.
        int[] code = {0};
        // The final receiver runs after FireReceiver and reads the code it left; the initial code
        // is 0, so 0 also comes back when FireReceiver sets nothing.
        app.sendOrderedBroadcast(fire, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                code[0] = getResultCode();
            }
        }, null, 0, null, null);
        // The code is read only after idling has let the queued broadcast run.
        idle();
        return code[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last completion intent the app broadcast to the host. */
    private Intent completion() {
        Intent last = null;
        // The last match wins, so a test that fires several times reads its newest completion.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (DONE.equals(i.getAction())) last = i;
        assertNotNull("no completion intent", last);
        return last;
    }

    private static int resultCode(Intent completion) {
        // 0 when the extra is absent; the tests expect -1 for success and 2 for failure.
        return completion.getIntExtra(LocaleIntents.EXTRA_RESULT_CODE, 0);
    }

    private static Bundle variables(Intent completion) {
        return completion.getBundleExtra(LocaleIntents.EXTRA_VARIABLES);
    }

    private Intent nextActivity() {
        // Takes the next started activity off Robolectric's queue, or null when nothing was
        // started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void sendIntentStartsActivityServiceAndBroadcastWithTypedExtras() {
        // Extras are TYPE||name||value strings; a STRING_ARRAY value is split on commas, so "a,b"
        // becomes {"a", "b"}.
        ArrayList<String> extras = new ArrayList<>(Arrays.asList("INT||count||7", "STRING_ARRAY||tags||a,b"));
        // Target 0 is an activity (1 a service, 2 a broadcast, as the later calls show); the flags
        // arrive as a decimal string.
        assertEquals(0, fire(SendIntentVerifier.create(Intent.ACTION_VIEW, Intent.CATEGORY_BROWSABLE,
                "https://example.com/a", "text/html", pkg, MainActivity.class.getName(), 0, false, false,
                String.valueOf(Intent.FLAG_ACTIVITY_CLEAR_TOP), extras)));
        Intent started = nextActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("https://example.com/a"), started.getData());
        assertEquals("text/html", started.getType());
        assertEquals(new ComponentName(pkg, MainActivity.class.getName()), started.getComponent());
        // FLAG_ACTIVITY_NEW_TASK appears in addition to the requested CLEAR_TOP, since the start
        // does not come from an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        assertEquals(7, started.getIntExtra("count", 0));
        assertArrayEquals(new String[]{"a", "b"}, started.getStringArrayExtra("tags"));

        // a service without a package goes to the first service that answers the action
        ComponentName sync = new ComponentName("com.other", "com.other.Sync");
        // A service with an intent filter, so an implicit SYNC intent can resolve to it.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(sync);
        shadowOf(app.getPackageManager()).addIntentFilterForService(sync, new IntentFilter("com.other.SYNC"));
        // Target 1 with no package or class: the intent that is started names the package of the
        // resolved service.
        fire(SendIntentVerifier.create("com.other.SYNC", null, null, null, null, null, 1, false, false, null,
                new ArrayList<>(Arrays.asList("BOOL||now||true"))));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.other", service.getPackage());
        assertTrue(service.getBooleanExtra("now", false));

        // Target 2 sends a broadcast, so it is the newest recorded broadcast.
        fire(SendIntentVerifier.create("com.other.PING", null, null, null, null, null, 2, false, false, null,
                new ArrayList<>(Arrays.asList("LONG||at||5"))));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent ping = sent.get(sent.size() - 1);
        assertEquals("com.other.PING", ping.getAction());
        assertEquals(5L, ping.getLongExtra("at", 0));
    }

    @Test
    public void sendIntentWithOutputReturnsActivityResultThroughCompletionIntent() {
        // Output set (the first true): the real intent is not started directly; ProxyActivity is
        // started instead and fire returns 3.
        assertEquals(3, fire(SendIntentVerifier.create(Intent.ACTION_GET_CONTENT, null, null, "image/*", null,
                null, 0, true, false, null, null)));
        Intent proxyStart = nextActivity();
        assertEquals(ProxyActivity.class.getName(), proxyStart.getComponent().getClassName());
        // The test creates the proxy itself; it then starts the real intent for result.
        ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, proxyStart).setup().get();
        Intent asked = shadowOf(proxy).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());

        // -1 is RESULT_OK. The data URI becomes the %itdata list, and the extra Picked.Name
        // becomes %picked_name: lowercased, dot turned into underscore, with a % prefix.
        shadowOf(proxy).receiveResult(asked, -1,
                new Intent().setData(Uri.parse("content://pics/1")).putExtra("Picked.Name", "cat"));
        Intent done = completion();
        assertEquals(-1, resultCode(done));
        assertEquals(Arrays.asList("content://pics/1"), variables(done).getStringArrayList("%itdata"));
        assertEquals("cat", variables(done).getString("%picked_name"));
        // After reporting, the proxy finishes itself.
        assertTrue(proxy.isFinishing());

        // a cancelled activity reports failure
        fire(SendIntentVerifier.create(Intent.ACTION_PICK, null, null, null, null, null, 0, true, false, null, null));
        proxy = Robolectric.buildActivity(ProxyActivity.class, nextActivity()).setup().get();
        // A result of 0 (cancelled) gives completion code 2 and no variables.
        shadowOf(proxy).receiveResult(shadowOf(proxy).getNextStartedActivityForResult().intent, 0, null);
        assertEquals(2, resultCode(completion()));
        assertNull(variables(completion()));

        // the proxy waits as long as the host's timeout hint
        Bundle hints = new Bundle();
        // The host's timeout hint, in milliseconds.
        hints.putInt(LocaleIntents.HINT_TIMEOUT, 2000);
        fire(fireIntent(SendIntentVerifier.create(Intent.ACTION_PICK, null, null, null, null, null, 0, true, false,
                null, null)).putExtra(LocaleIntents.EXTRA_HINTS, hints));
        proxy = Robolectric.buildActivity(ProxyActivity.class, nextActivity()).setup().get();
        // At 1800 ms the proxy is still open; the next 200 ms reach the 2000 ms hint and it
        // finishes, so the wait ends at the hint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertFalse(proxy.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void sendBroadcastWithOutputReturnsResultExtrasThroughCompletionIntent() {
        // Stands in for the target: answers com.other.ASK by putting "hi!" (q plus "!") under
        // Answer in the result extras.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getResultExtras(true).putString("Answer", intent.getStringExtra("q") + "!");
            }
        }, new IntentFilter("com.other.ASK"));
        // Broadcast with output: ProxyService is started instead of sending directly, and fire
        // returns 3.
        assertEquals(3, fire(SendIntentVerifier.create("com.other.ASK", null, null, null, null, null, 2, true,
                false, null, new ArrayList<>(Arrays.asList("STRING||q||hi")))));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ProxyService.class.getName(), start.getComponent().getClassName());

        // Start id 1, flags 0; the service runs in the foreground while it waits for the ordered
        // broadcast, which idle then delivers.
        ProxyService service = Robolectric.buildService(ProxyService.class, start).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        idle();
        Intent done = completion();
        assertEquals(-1, resultCode(done));
        // Answer becomes %answer by the same renaming as in the activity case, and %itvars lists
        // the names of the variables returned.
        assertEquals("hi!", variables(done).getString("%answer"));
        assertEquals(Arrays.asList("%answer"), variables(done).getStringArrayList("%itvars"));
        // The service stops itself once it has reported.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Installs a launchable app with the given label. */
    private void installApp(String appPkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = appPkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = appPkg;
        // nonLocalizedLabel makes the label this plain string.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A main activity with a MAIN/LAUNCHER filter, so the package counts as launchable.
        ComponentName main = new ComponentName(appPkg, appPkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Fires a launch-by-label and returns the package started, or null. */
    private String launch(String text, boolean matchCase, boolean exact, boolean regex) {
        // Arguments: text, no data, match case, whole label, regex, and false for the last flag,
        // which the later test shows adds EXCLUDE_FROM_RECENTS.
        fire(LaunchAppVerifier.create(text, null, matchCase, exact, regex, false));
        Intent started = nextActivity();
        // null means no label matched and nothing was started.
        return started == null ? null : started.getComponent().getPackageName();
    }

    @Test
    public void launchAppByLabelMatchesContainsExactOrRegexWithCase() {
        installApp("com.notes", "Alpha Notes");
        installApp("com.beta", "Beta");
        // A contains match ignoring case: "NOTES" is found in "Alpha Notes"; with case on, only
        // "Notes" matches.
        assertEquals("com.notes", launch("NOTES", false, false, false));
        assertNull(launch("NOTES", true, false, false));
        assertEquals("com.notes", launch("Notes", true, false, false));
        // The whole label must match: "bETA" equals "Beta" ignoring case, while "Bet" is only a
        // prefix.
        assertEquals("com.beta", launch("bETA", false, true, false));
        assertNull(launch("Bet", false, true, false));
        assertNull(launch("beta", true, true, false));
        // As a regex, "B.t." is found inside "Beta".
        assertEquals("com.beta", launch("B.t.", false, false, true));
        assertNull(launch("b.t.", false, true, true));

        // The second argument becomes the data URI, and the last true adds
        // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS.
        fire(LaunchAppVerifier.create("Beta", "https://example.com", true, true, false, true));
        Intent started = nextActivity();
        assertEquals(Uri.parse("https://example.com"), started.getData());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0);
    }

    @Test
    public void launchShortcutStartsItsIntentInANewTask() {
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/s"));
        // The shortcut is stored as its toUri(0) string with a label.
        fire(LaunchShortcutVerifier.create(shortcut.toUri(0), "Site"));
        Intent started = nextActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(shortcut.getData(), started.getData());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void callShortcutWithoutPhonePermissionAsksForIt() {
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        // onReceive is called directly with a context whose startActivity throws, as happens with
        // a CALL intent when the phone permission is missing.
        Context noCalls = new ContextWrapper(app) {
            @Override
            public void startActivity(Intent intent) {
                throw new SecurityException("Permission Denial: requires android.permission.CALL_PHONE");
            }
        };
        new FireReceiver().onReceive(noCalls, fireIntent(LaunchShortcutVerifier.create(
                new Intent(Intent.ACTION_CALL, Uri.parse("tel:123")).toUri(0), "Call")));
        // The notice's id is the string resource id; tapping it opens the app's details settings.
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(R.string.phone_permission);
        assertNotNull(notice);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(notice.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void activityStartWithoutOverlayPermissionPostsTheNotice() {
        ShadowSettings.setCanDrawOverlays(false);
        // Without overlay permission nothing is started and notice 4 is posted, which opens the
        // overlay permission screen.
        fire(LaunchShortcutVerifier.create(new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example")).toUri(0), "X"));
        assertNull(nextActivity());
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4);
        assertNotNull(notice);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(notice.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void pendingActionsWithoutOverlayPermissionReportFailure() {
        ShadowSettings.setCanDrawOverlays(false);
        // These three need an activity (the launcher or the proxy) to finish, so without the
        // permission each fails at once with 2.
        assertEquals(2, fire(LaunchAppShortcutVerifier.create("com.mail", "compose", "")));
        assertEquals(2, fire(DeletePinnedShortcutVerifier.create("com.mail", "inbox", "")));
        assertEquals(2, fire(SendIntentVerifier.create(Intent.ACTION_PICK, null, null, null, null, null, 0, true,
                false, null, null)));
        assertNull(nextActivity());
    }

    private static ShortcutInfo shortcut(String ownerPkg, String id, String label) {
        // The overridden package name makes the builder record ownerPkg as the package of the
        // shortcut.
        Context owner = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return ownerPkg;
            }
        };
        return new ShortcutInfo.Builder(owner, id).setShortLabel(label)
                .setIntent(new Intent(Intent.ACTION_VIEW)).build();
    }

    /** Fires the bundle, then starts LauncherActivity as the system would, being the home app. */
    private void fireThroughLauncher(Bundle bundle) {
        // 3 means the work went to LauncherActivity; the test starts it itself and idles so it can
        // finish.
        assertEquals(3, fire(bundle));
        Intent start = nextActivity();
        assertEquals(LauncherActivity.class.getName(), start.getComponent().getClassName());
        Robolectric.buildActivity(LauncherActivity.class, start).setup();
        idle();
    }

    @Test
    public void appShortcutsLaunchOrUnpinThroughLauncherActivity() {
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // Makes LauncherActivity the preferred HOME handler and stores com.home as the selected
        // launcher before shortcuts are used.
        app.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null,
                new ComponentName(app, LauncherActivity.class));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("selected_launcher", "com.home").commit();
        // Without shortcut host permission, shortcuts cannot be queried or pinned.
        shadowOf(app.getSystemService(LauncherApps.class)).setHasShortcutHostPermission(true);
        Launcher.shortcuts.add(shortcut("com.mail", "compose", "Compose"));
        Launcher.shortcuts.add(shortcut("com.mail", "inbox", "Inbox"));

        // as the editors save them: empty fields are empty strings
        fireThroughLauncher(LaunchAppShortcutVerifier.create("com.mail", "", "inbox"));
        fireThroughLauncher(LaunchAppShortcutVerifier.create("com.mail", "compose", ""));
        assertEquals(Arrays.asList("start com.mail/inbox", "start com.mail/compose"), Launcher.calls);
        assertEquals(-1, resultCode(completion()));

        // "Nothing" matches no shortcut, so the completion reports 2 with an error message.
        fireThroughLauncher(LaunchAppShortcutVerifier.create("com.mail", "Nothing", ""));
        assertEquals(2, resultCode(completion()));
        assertEquals("Shortcut not found", variables(completion()).getString("%errmsg"));

        Launcher.calls.clear();
        fireThroughLauncher(DeletePinnedShortcutVerifier.create("com.mail", "inbox", ""));
        assertEquals(-1, resultCode(completion()));
        // a bundle may hold only the id or only the label
        fireThroughLauncher(DeletePinnedShortcutVerifier.create("com.mail", null, "inbox"));
        assertEquals(-1, resultCode(completion()));
        fireThroughLauncher(DeletePinnedShortcutVerifier.create("com.mail", "Inbox", null));
        assertEquals(-1, resultCode(completion()));
        // Unpinning pins the rest: both shortcuts stay in the shadow's list, so each of the three
        // deletes of inbox records a pin of [compose] alone.
        assertEquals(Collections.nCopies(3, "pin com.mail[compose]"), Launcher.calls);

        // no package: FireReceiver itself reports failure
        assertEquals(2, fire(LaunchAppShortcutVerifier.create("", "compose", "")));
    }

    @Test
    public void changeLauncherStartsTheLauncherAndRemembersIt() {
        // The started intent targets com.home with the HOME category, and the choice is kept in
        // selected_launcher.
        fire(ChangeLauncherVerifier.create("com.home"));
        Intent started = nextActivity();
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        assertEquals("com.home", started.getPackage());
        assertEquals("com.home", PreferenceManager.getDefaultSharedPreferences(app).getString("selected_launcher", null));
    }

    @Test
    public void changeSettingsAppliesEachSetting() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Setting 0 stores the flag and starts or stops MonitorAppService to match it.
        fire(FireSettingsVerifier.create(0, null, true));
        assertTrue(prefs.getBoolean("listen_for_apps_event", false));
        assertEquals(MonitorAppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        fire(FireSettingsVerifier.create(0, null, false));
        assertFalse(prefs.getBoolean("listen_for_apps_event", true));
        assertEquals(MonitorAppService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Setting 1 is the polling time: "12" is stored, while "61" and "soon" are refused, so 12
        // stays.
        fire(FireSettingsVerifier.create(1, "12", null));
        fire(FireSettingsVerifier.create(1, "61", null));
        fire(FireSettingsVerifier.create(1, "soon", null));
        assertEquals(12, prefs.getInt("foreground_polling_time", 0));

        // Settings 2 to 5 each pair a preference key with an activity alias; false also disables
        // the alias component.
        String[] keys = {"show_share", "show_share_command", "show_view", "show_view_command"};
        String[] aliases = {".ShareSendActivity", ".ShareCommandSendActivity", ".ShareViewActivity", ".ShareCommandViewActivity"};
        PackageManager pm = app.getPackageManager();
        for (int i = 0; i < keys.length; i++) {
            fire(FireSettingsVerifier.create(i + 2, null, false));
            assertFalse(prefs.getBoolean(keys[i], true));
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    pm.getComponentEnabledSetting(new ComponentName(pkg, pkg + aliases[i])));
        }
        // true enables the alias again.
        fire(FireSettingsVerifier.create(2, null, true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(pkg, pkg + ".ShareSendActivity")));
    }

    @Test
    public void textProcessedIsBroadcastLocally() {
        // One-element array, so the receiver can hand the text back.
        String[] text = {null};
        // The text goes out as an in-process local broadcast, not a system one.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                text[0] = intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT);
            }
        }, new IntentFilter("com.zenrotro.intenttask.action.PROCESSED_TEXT"));
        fire(TextProcessedVerifier.create("DONE"));
        assertEquals("DONE", text[0]);
    }

    @Test
    public void invalidBundlesAreRefused() {
        // a condition's bundle, and an action's bundle without its version code
        assertEquals(0, fire(new ReceivedIntentVerifier.ReceivedIntentBuilder().setTextFilter("x", false, false, false).build()));
        Bundle noVersion = LaunchShortcutVerifier.create(new Intent(Intent.ACTION_VIEW).toUri(0), "V");
        // Without its version code, an action's bundle is refused too, so no activity is started.
        noVersion.remove("com.zenrotro.intenttask.extra.INT_VERSION_CODE");
        assertEquals(0, fire(noVersion));
        assertNull(nextActivity());
    }
}
