/*
 * Exercises each row of the settings screen from a launched main screen. The static click looks up
 * the row by key in the settings fragment, performs the click and runs the main looper. The tests
 * then check what followed through Robolectric shadows: component enable states, started and
 * stopped services, stored preferences and summaries, the next started activity, or a toast.
 */
package com.zenrotro.intenttask.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.NumberPicker;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.services.MonitorAppService;
import com.zenrotro.intenttask.ui.commands.CommandListActivity;
import com.zenrotro.intenttask.ui.preferences.NumberPickerDialogPreference;
import com.zenrotro.intenttask.ui.processors.ProcessorListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

import storage.UriResolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every row of the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void open() {
        // Each test starts from a freshly launched main screen, which hosts the settings fragment
        // that click looks up.
        activity = MainActivityTest.launchQuietly();
    }

    /** Clicks the row of the settings screen in the given main screen. */
    public static Preference click(Activity activity, String key) {
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager()
                .findFragmentById(R.id.settingsFragment);
        // Resetting first means a toast read afterwards can only come from this click.
        ShadowToast.reset();
        Preference row = settings.findPreference(key);
        // performClick with the preference screen takes the same path as a tap, so the row's own
        // handler and any dialog it opens run.
        row.performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    private Preference click(String key) {
        return click(activity, key);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the following start
     * and null means none is left.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertToast(int text) {
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
        // A row that answers with a toast must not also start anything.
        assertNull(started());
    }

    @Test
    public void shareSwitchesEnableAndDisableTheirAliases() {
        // Each pair is a switch key and the suffix of the activity alias it controls; the alias is
        // the package name plus that suffix.
        String[][] rows = {{"show_share", ".ShareSendActivity"}, {"show_share_command", ".ShareCommandSendActivity"},
                {"show_view", ".ShareViewActivity"}, {"show_view_command", ".ShareCommandViewActivity"}};
        PackageManager pm = app.getPackageManager();
        for (String[] row : rows) {
            ComponentName alias = new ComponentName(app, app.getPackageName() + row[1]);
            // The first click leaves the alias disabled and the second enables it again, so the
            // switches begin on; the suffix labels a failing assertion.
            click(row[0]);
            assertEquals(row[1], PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
            click(row[0]);
            assertEquals(row[1], PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
        }
    }

    @Test
    public void appMonitoringStartsAndStopsTheService() {
        ComponentName monitor = new ComponentName(app, MonitorAppService.class);
        // The same key toggles: the first click starts the monitor service and the second stops
        // it.
        click("listen_for_apps_event");
        assertEquals(monitor, shadowOf(app).getNextStartedService().getComponent());
        click("listen_for_apps_event");
        assertEquals(monitor, shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void pollingTimeIsPickedFromOneToSixtyAndShownInTheSummary() {
        // The click opens the picker dialog; before any pick the summary is the plural string with
        // 5.
        NumberPickerDialogPreference row = (NumberPickerDialogPreference) click("foreground_polling_time");
        assertEquals(app.getString(R.string.foreground_summary_more, 5), row.getSummary());
        // 60 and 1 are the picker's two ends: 60 shows the plural summary and 1 the separate
        // singular one.
        int[] picks = {60, 1};
        String[] summaries = {app.getString(R.string.foreground_summary_more, 60),
                app.getString(R.string.foreground_summary_one)};
        for (int i = 0; i < picks.length; i++) {
            AlertDialog dialog = (AlertDialog) row.getDialog();
            NumberPicker picker = dialog.findViewById(R.id.number_picker);
            assertEquals(1, picker.getMinValue());
            assertEquals(60, picker.getMaxValue());
            picker.setValue(picks[i]);
            // Confirming stores the picked int under the row's key and refreshes the summary;
            // clicking the row again reopens the dialog for the next pick.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(picks[i], PreferenceManager.getDefaultSharedPreferences(app).getInt(row.getKey(), 0));
            assertEquals(summaries[i], row.getSummary());
            click(row.getKey());
        }
    }

    @Test
    public void refreshShortcutsOnlyAsTheDefaultHome() {
        // Until the app is the default home this row only toasts; afterwards it starts
        // LauncherActivity with the STORE action.
        click("refresh_shortcuts");
        assertToast(R.string.not_default_launcher);

        LauncherActivityTest.makeDefaultHome();
        click("refresh_shortcuts");
        Intent store = started();
        assertEquals(new ComponentName(app, LauncherActivity.class), store.getComponent());
        assertEquals("com.zenrotro.intenttask.services.action.STORE", store.getAction());
    }

    @Test
    public void linkRowsStartTheirIntents() {
        // share and contact start choosers wrapping SEND and SENDTO, privacy starts a VIEW, and
        // commands and processors open their list screens.
        click("share");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        click("contact");
        chooser = started();
        assertEquals(Intent.ACTION_SENDTO, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        click("privacy");
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        click("commands");
        assertEquals(CommandListActivity.class.getName(), started().getComponent().getClassName());
        click("processors");
        assertEquals(ProcessorListActivity.class.getName(), started().getComponent().getClassName());
        // Where nothing resolves, the row toasts no_app_found; once a launcher activity exists in
        // the package the tasker row looks for, that component is started.
        click("other_apps");
        assertToast(R.string.no_app_found);
        click("tasker");
        assertToast(R.string.no_app_found);

        ComponentName tasker = new ComponentName("net.dinglisch.android.taskerm", "Tasker");
        LauncherActivityTest.install(tasker, Intent.CATEGORY_LAUNCHER);
        click("tasker");
        assertEquals(tasker, started().getComponent());
    }

    @Test
    public void folderGrantRowsAskForTheGrantAndStoreIt() {
        StorageManager storage = app.getSystemService(StorageManager.class);
        // Only a primary, non-removable volume exists, so the sdcard row finds no card to grant.
        shadowOf(storage).addStorageVolume(volume("primary", true, false));
        click("grant_sdcard");
        assertToast(R.string.sdcard_not_found);

        click("grant_primary");
        Intent ask = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
        // The tree comes back with read and write grant flags, and UriResolver then holds it as
        // the grant named defroot.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(tree, new UriResolver(app).getGrant("defroot").getTreeUri());
        assertTrue(new UriResolver(app).getGrant("defroot").isGranted(app));
        click("grant_primary");
        assertToast(R.string.already_granted);


        // A removable volume gives the sdcard row a target, so it now asks with
        // OPEN_DOCUMENT_TREE.
        shadowOf(storage).addStorageVolume(volume("0000-0001", false, true));
        click("grant_sdcard");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started().getAction());
    }

    /**
     * Builds a mounted volume for the current user at /storage/<id>, with the id, description and
     * filesystem UUID all set to the given id.
     */
    private StorageVolume volume(String id, boolean primary, boolean removable) {
        return new StorageVolumeBuilder(id, new File("/storage/" + id), id, Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsPrimary(primary).setIsRemovable(removable).setFsUuid(id).build();
    }
}
