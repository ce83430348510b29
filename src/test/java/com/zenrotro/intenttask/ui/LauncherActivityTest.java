package com.zenrotro.intenttask.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPinItemRequest;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.core.CommandDatabase;
import com.zenrotro.intenttask.core.IntentTask;
import com.zenrotro.intenttask.services.HelperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.intent.ShortcutEntry;

import static com.zenrotro.intenttask.ui.commands.CommandsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The proxy home screen, the shortcut table and pin requests. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Action that the pin test expects ConfirmPinningActivity to send to LauncherActivity, and
     * that the store test uses to start LauncherActivity itself.
     */
    private static final String STORE = "com.zenrotro.intenttask.services.action.STORE";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The user picked this app's LauncherActivity as the default home. */
    @SuppressWarnings("deprecation")
    static void makeDefaultHome() {
        // Registers LauncherActivity as the preferred handler of MAIN with category HOME, with no
        // set of alternatives, so a lookup of the home intent finds this app as the default.
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        app.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null,
                new ComponentName(app, LauncherActivity.class));
    }

    /** Installs another app's activity that answers MAIN with the given categories. */
    static void install(ComponentName activity, String... categories) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        for (String category : categories) filter.addCategory(category);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The component is registered before its filter is attached; the IfNotPresent form leaves
        // an entry that already exists as it is.
        shadowOf(pm).addActivityIfNotPresent(activity);
        shadowOf(pm).addIntentFilterForActivity(activity, filter);
    }

    /**
     * Sets the class on the caller's intent itself, runs the full lifecycle, then idles the main
     * looper so posted dialogs and fragment transactions exist before the test looks for them.
     */
    private LauncherActivity start(Intent intent) {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class,
                intent.setClass(app, LauncherActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent home() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    @Test
    public void homeShowsThePickerThenForwardsToTheChosenLauncher() {
        // The only other home app, with HOME and DEFAULT, so the picker below has exactly one row.
        install(new ComponentName("org.other.home", "Home"), Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);

        // No preferred home is registered yet, so the picker fragment is shown instead of a
        // forward.
        LauncherActivity activity = start(home());
        assertNotNull(activity.getFragmentManager().findFragmentByTag(LauncherPickerDialog.TAG));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, picker.getListView().getCount());
        // Choosing the row stores its package under selected_launcher and starts that package at
        // once.
        shadowOf(picker).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("org.other.home", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("selected_launcher", null));
        assertEquals("org.other.home", shadowOf(app).getNextStartedActivity().getPackage());

        // Once this app is the default home, a new start shows no picker and forwards to the
        // stored launcher, keeping the HOME category.
        makeDefaultHome();
        activity = start(home());
        assertNull(activity.getFragmentManager().findFragmentByTag(LauncherPickerDialog.TAG));
        Intent forward = shadowOf(app).getNextStartedActivity();
        assertEquals("org.other.home", forward.getPackage());
        assertTrue(forward.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void storeFillsTheShortcutTableAndReportsTheCount() {
        makeDefaultHome();
        LauncherApps launcherApps = app.getSystemService(LauncherApps.class);
        // Without the host permission, the shadow would not give this app the dynamic shortcuts
        // added below.
        shadowOf(launcherApps).setHasShortcutHostPermission(true);
        // Shortcut one has a long label and shortcut two only a short one; the summary checks at
        // the end depend on that difference.
        shadowOf(launcherApps).addDynamicShortcut(new ShortcutInfo.Builder(app, "one")
                .setShortLabel("One").setLongLabel("First one").setIntent(home()).build());
        shadowOf(launcherApps).addDynamicShortcut(new ShortcutInfo.Builder(app, "two")
                .setShortLabel("Two").setIntent(home()).build());

        // The store intent shows a wait dialog and hands the work to HelperService, which
        // Robolectric does not run by itself.
        start(new Intent(STORE));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        Intent store = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, HelperService.class), store.getComponent());
        // Clears earlier toasts so the wait below ends only on the toast from this service run.
        ShadowToast.reset();
        // Runs the started intent through the service's own create and startCommand, with flags 0
        // and start id 1.
        Robolectric.buildService(HelperService.class, store).create().startCommand(0, 1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The count 2 is the number of shortcuts added above, and this toast comes with the wait
        // dialog closing.
        assertEquals(app.getString(R.string.database_refresh_success, 2), ShadowToast.getTextOfLatestToast());
        assertFalse(wait.isShowing());

        CommandDatabase database = IntentTask.getInstance(app).getDatabase();
        SQLiteDatabase db = database.getReadableDatabase();
        List<ShortcutEntry> rows;
        try {
            // The database is closed in the finally block even if loading fails.
            rows = database.loadShortcuts(db);
        } finally {
            database.close();
        }
        assertEquals(2, rows.size());
        // Title is the package the shortcut belongs to and subtitle is its id; the summary is the
        // long label when set, and otherwise the short label, as row 1 shows with "Two".
        assertEquals(app.getPackageName(), rows.get(0).getTitle());
        assertEquals("First one", rows.get(0).getSummary());
        assertEquals("one", rows.get(0).getSubtitle());
        assertEquals("Two", rows.get(1).getSummary());
    }

    @Test
    public void pinRequestIsConfirmedOnlyAsTheDefaultHome() {
        // A one-element array so the anonymous stub can record the call.
        boolean[] accepted = {false};
        ShortcutInfo shortcut = new ShortcutInfo.Builder(app, "pin").setShortLabel("Pinned").build();
        // Stub request that always reports valid, records accept and hands back the shortcut
        // labelled Pinned.
        IPinItemRequest inner = new IPinItemRequest.Stub() {
            public boolean isValid() { return true; }
            public boolean accept(Bundle options) { return accepted[0] = true; }
            public ShortcutInfo getShortcutInfo() { return shortcut; }
            public android.appwidget.AppWidgetProviderInfo getAppWidgetProviderInfo() { return null; }
            public Bundle getExtras() { return null; }
        };
        Intent request = new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST,
                new LauncherApps.PinItemRequest(inner, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT));

        // Not yet the default home, so the activity finishes at once without a dialog.
        ConfirmPinningActivity activity = Robolectric.buildActivity(ConfirmPinningActivity.class, request).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        makeDefaultHome();
        activity = Robolectric.buildActivity(ConfirmPinningActivity.class, request).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is built from the shortcut's short label, and nothing is accepted until the
        // positive button is pressed.
        assertEquals(app.getString(R.string.pinning_msg, "Pinned"), shadowOf(dialog).getMessage().toString());
        assertFalse(accepted[0]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(accepted[0]);
        // Confirming also starts LauncherActivity with the store action, so the shortcut table
        // gets refilled.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(STORE, store.getAction());
        assertEquals(new ComponentName(app, LauncherActivity.class), store.getComponent());
        assertTrue(activity.isFinishing());
    }
}
