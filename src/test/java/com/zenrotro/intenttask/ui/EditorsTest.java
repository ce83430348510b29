/*
 * Provides the shared helpers for the editor tests and tests each action editor end to end. An
 * editor is opened through the package manager with the host's EDIT action, then saved from its
 * menu. saved checks that reopening with the stored bundle reproduces it. send then delivers the
 * bundle as an ordered FIRE_SETTING or QUERY_CONDITION broadcast. The result extras are kept in
 * the static returned for the next assertion. Other test classes in the package import these
 * members statically.
 */
package com.zenrotro.intenttask.ui;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.widget.*;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.core.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.function.BooleanSupplier;

import app.intent.AppEntry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The action editors, opened as the host opens them, and their fire round trips. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
    /**
     * Intent and extra prefixes: X for this app's extras, LOC for the Locale plugin actions and
     * extras, T for the Tasker extras.
     */
    static final String X = "com.zenrotro.intenttask.extra.", LOC = "com.twofortyfouram.locale.intent.",
            T = "net.dinglisch.android.tasker.extras.";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs an app whose activity answers MAIN + category (+ DEFAULT), labelled label. */
    static void install(String pkg, String label, String category) {
        // The activity class is named pkg + label, so "com.acme.notes" with "Notes" becomes
        // "com.acme.notesNotes". The launch test checks this name.
        ActivityInfo ai = shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, pkg + label));
        ai.nonLocalizedLabel = label;
        // The application label is set only if missing, so a second activity in the same package
        // keeps the first label.
        if (ai.applicationInfo.nonLocalizedLabel == null) ai.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).addOrUpdateActivity(ai);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(category);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // CATEGORY_DEFAULT is added so the activity also resolves for implicit intents, which need
        // that category.
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(ai.getComponentName(), f);
    }

    /** Starts the editor that the package manager resolves for the host's edit action, as the host does. */
    static <A extends Activity> A open(Class<A> cls, Bundle saved, int caps) {
        // Editors whose simple name starts with "Query" are conditions and get EDIT_CONDITION. All
        // others get EDIT_SETTING.
        String action = cls.getSimpleName().startsWith("Query") ? "EDIT_CONDITION" : "EDIT_SETTING";
        Intent i = new Intent(LOC + "action." + action).putExtra(T + "HOST_CAPABILITIES", caps)
                .putExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES", new String[]{"%where\nWhere\n"});
        if (saved != null) i.putExtra(LOC + "extra.BUNDLE", saved);
        boolean listed = false;
        for (ResolveInfo r : app().getPackageManager().queryIntentActivities(i, 0))
            listed |= r.activityInfo.name.equals(cls.getName()) && r.activityInfo.exported;
        assertTrue(cls + " answers " + action, listed);
        // The class name is set only after the lookup, so the lookup checks the manifest filter
        // rather than an explicit component.
        return Robolectric.buildActivity(cls, i.setClassName(app(), cls.getName())).setup().get();
    }

    /** Saves from the menu: the result the host keeps, or null when the editor stayed open. */
    static Intent save(Activity a) {
        shadowOf(a).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        // A refused save leaves the activity running. Returning null lets refused tell it apart
        // from a real result.
        if (!a.isFinishing()) return null;
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    static Bundle bundle(Intent result) {
        return result.getBundleExtra(LOC + "extra.BUNDLE");
    }

    static String blurb(Intent result) {
        return result.getStringExtra(LOC + "extra.BLURB");
    }

    static String text(Bundle b) {
        // A TreeMap sorts the keys, so bundles with the same entries give the same string whatever
        // order they were put in.
        TreeMap<String, Object> m = new TreeMap<>();
        for (String k : b.keySet()) m.put(k, b.get(k));
        return m.toString();
    }

    /** Saves; reopened with the saved bundle and saved at once, the editor gives the same bundle back. */
    static Intent saved(Activity editor) {
        Intent result = save(editor);
        // Example: after a save, the bundle is passed to a fresh editor with caps 0 and saved
        // again. Both bundles must give the same sorted text, so loading and saving lose nothing.
        assertEquals(text(bundle(result)), text(bundle(save(open(editor.getClass(), bundle(result), 0)))));
        return result;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Allows ten seconds in total. Each round sleeps 5 ms and then idles the main looper, so
        // work posted from background loaders can finish.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The row of a package in a list of apps. */
    static int position(Adapter rows, String pkg) {
        // Every item must be an AppEntry. The method returns -1 when no row has pkg.
        for (int p = 0; p < rows.getCount(); p++)
            if (pkg.equals(((AppEntry) rows.getItem(p)).getPackageName())) return p;
        return -1;
    }

    static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String get(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** The result extras of the last {@link #send}. */
    static Bundle returned;

    /** Sends the host's FIRE_SETTING or QUERY_CONDITION as an ordered broadcast; the result code. */
    static int send(String action, Bundle saved, Bundle passThrough) {
        // Overlay permission is granted before each broadcast so receivers that check it do not
        // take that path.
        ShadowSettings.setCanDrawOverlays(true);
        final int[] code = {0};
        Intent i = new Intent(LOC + "action." + action).setPackage(app().getPackageName())
                .putExtra(LOC + "extra.BUNDLE", saved).putExtra(T + "HOST_CAPABILITIES", 4);
        if (passThrough != null) i.putExtra(T + "PASS_THROUGH_DATA", passThrough);
        // The final receiver runs last and reads the result code and extras left by the app's
        // receiver. The initial code is 4, so 4 comes back when no receiver changes it.
        app().sendOrderedBroadcast(i, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent r) {
                code[0] = getResultCode();
                returned = getResultExtras(true);
            }
        }, null, 4, null, null);
        // Ordered broadcasts are delivered on the main looper. Idling before returning makes sure
        // code[0] has been set.
        shadowOf(Looper.getMainLooper()).idle();
        return code[0];
    }

    static int fire(Bundle saved) {
        return send("FIRE_SETTING", saved, null);
    }

    @Test
    public void launchAppByPickedName() throws Exception {
        install("com.acme.notes", "Notes", Intent.CATEGORY_LAUNCHER);
        install("com.acme.maps", "maps", Intent.CATEGORY_LAUNCHER);
        FireLaunchAppActivity editor = open(FireLaunchAppActivity.class, null, 0);
        editor.findViewById(R.id.imageButtonApp).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        SelectAppActivity picker = Robolectric.buildActivity(SelectAppActivity.class, pick.intent).setup().get();
        GridView grid = picker.findViewById(R.id.gridview);
        // The picker loads apps in the background, so the grid is empty until waitFor sees rows.
        waitFor(() -> grid.getCount() > 0);
        int notes = position(grid.getAdapter(), "com.acme.notes");
        grid.performItemClick(null, notes, notes);
        // A single tap finishes this picker, unlike the multi-select picker, which needs the
        // accept menu item.
        assertTrue(picker.isFinishing());
        shadowOf(editor).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Notes", get(editor, R.id.editTextApp));
        ((Switch) editor.findViewById(R.id.appExact)).setChecked(true);

        Intent result = saved(editor);
        assertEquals("Launch Notes", blurb(result));
        assertTrue(bundle(result).getBoolean(X + "TEXT_EXACT"));

        fire(bundle(result));
        Intent launched = shadowOf(app()).getNextStartedActivity();
        // The launched component is the one install named from package and label.
        assertEquals("com.acme.notesNotes", launched.getComponent().getClassName());
    }

    @Test
    public void launchShortcutFromSystemPickers() {
        FireLaunchShortcutActivity editor = open(FireLaunchShortcutActivity.class, null, 0);
        editor.findViewById(R.id.imageButtonShortcut).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        // The shortcut button starts the system activity chooser, wrapping a CREATE_SHORTCUT
        // intent.
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());
        assertEquals(Intent.ACTION_CREATE_SHORTCUT,
                ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent creator = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName("com.acme", "com.acme.Make");
        // The chosen creator is then started for result under its own component.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, creator);
        ShadowActivity.IntentForResult make = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals("com.acme.Make", make.intent.getComponent().getClassName());
        shadowOf(editor).receiveResult(make.intent, Activity.RESULT_OK, new Intent(Intent.ACTION_DELETE));
        // A creator result without EXTRA_SHORTCUT_INTENT starts nothing new and changes no field.
        assertNull(shadowOf(editor).getNextStartedActivityForResult());   // a creator's own result is not started
        Intent shortcut = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("acme://note/1"));
        shadowOf(editor).receiveResult(make.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Note 1"));
        assertEquals("Note 1", get(editor, R.id.editTextName));

        Intent result = saved(editor);
        assertEquals("Shortcut: Note 1", blurb(result));
        fire(bundle(result));
        assertEquals("acme://note/1", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    /** On a theme without an action bar the editor still builds its menu. */
    @Test
    public void menuWithoutActionBar() {
        var c = Robolectric.buildActivity(FireLaunchShortcutActivity.class, new Intent(LOC + "action.EDIT_SETTING"));
        // The theme is set before setup so onCreate builds the editor under a theme without an
        // action bar.
        c.get().setTheme(android.R.style.Theme_Material_Light_NoActionBar);
        shadowOf(app().getPackageManager()).setApplicationIcon("com.acme", new android.graphics.drawable.ColorDrawable());
        shadowOf(c.get()).setCallingPackage("com.acme");
        assertTrue(c.setup().get().onCreateOptionsMenu(new org.robolectric.fakes.RoboMenu(c.get())));
    }

    /** Fills the shortcut table with one shortcut of com.acme and picks it in the editor's picker. */
    static void pickShortcut(Activity editor) throws Exception {
        // The wrapper reports "com.acme" as its package, so the ShortcutInfo built with it belongs
        // to com.acme.
        Context acme = new ContextWrapper(app()) {
            @Override
            public String getPackageName() {
                return "com.acme";
            }
        };
        CommandDatabase db = IntentTask.getInstance(app()).getDatabase();
        db.saveShortcuts(app(), db.getWritableDatabase(), Collections.singletonList(
                new ShortcutInfo.Builder(acme, "n1").setShortLabel("New note").build()));
        db.close();
        editor.findViewById(R.id.imageButtonShortcut).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The picker reads the shortcut table asynchronously. Waiting for exactly one row confirms
        // it sees only the shortcut stored here.
        waitFor(() -> dialog.getListView().getAdapter().getCount() == 1);
        shadowOf(dialog).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // After the pick the picker fragment is gone and package, label and id are all filled.
        assertNull(editor.getFragmentManager().findFragmentByTag(ShortcutPickerFragment.TAG));
        assertEquals("com.acme", get(editor, R.id.editTextPackage));
        assertEquals("New note", get(editor, R.id.editTextLabel));
        assertEquals("n1", get(editor, R.id.editTextId));
    }

    @Test
    public void launchAnotherAppsShortcut() throws Exception {
        FireShortcutAppActivity editor = open(FireShortcutAppActivity.class, null, 0);
        pickShortcut(editor);
        Intent result = saved(editor);
        assertEquals("com.acme, label: New note, id: n1", blurb(result));
        // Firing returns result code 3 and starts the app's service action LAUNCH with the
        // shortcut id.
        assertEquals(3, fire(bundle(result)));
        Intent launch = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.zenrotro.intenttask.services.action.LAUNCH", launch.getAction());
        assertEquals("n1", launch.getStringExtra("com.zenrotro.intenttask.services.extra.ID"));
    }

    @Test
    public void unpinAPinnedShortcut() throws Exception {
        FireDeletePinnedShortcutActivity editor = open(FireDeletePinnedShortcutActivity.class, null, 0);
        pickShortcut(editor);
        set(editor, R.id.editTextId, "");
        Intent result = saved(editor);
        // An empty id shows as "any" in the blurb. The DELETE_PINNED request then names the
        // shortcut by its label.
        assertEquals("com.acme, label: New note, id: any", blurb(result));
        assertEquals(3, fire(bundle(result)));
        Intent delete = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.zenrotro.intenttask.services.action.DELETE_PINNED", delete.getAction());
        assertEquals("New note", delete.getStringExtra("com.zenrotro.intenttask.services.extra.LABEL"));
    }

    @Test
    public void changeLauncherToPickedOne() {
        install("com.acme.home", "Acme home", Intent.CATEGORY_HOME);
        FireChangeLauncherActivity editor = open(FireChangeLauncherActivity.class, null, 0);
        editor.findViewById(R.id.imageButtonLauncher).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The launcher dialog's rows are AppEntry items, so position finds the home app installed
        // above.
        shadowOf(dialog).clickOnItem(position(dialog.getListView().getAdapter(), "com.acme.home"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(editor.getFragmentManager().findFragmentByTag(LauncherPickerDialog.TAG));
        Intent result = saved(editor);
        assertEquals("Launcher: com.acme.home", blurb(result));
        fire(bundle(result));
        // Firing stores the chosen launcher's package in the default preferences under
        // "selected_launcher".
        assertEquals("com.acme.home", PreferenceManager
                .getDefaultSharedPreferences(app()).getString("selected_launcher", null));
    }

    /** Picks the setting with the given id in the editor's spinner. */
    static void select(FireChangeSettings editor, int id) {
        Spinner spinner = editor.findViewById(R.id.spinnerSetting);
        for (int p = 0; p < spinner.getCount(); p++)
            if (((app.ui.NamedItem) spinner.getItemAtPosition(p)).getId() == id) spinner.setSelection(p);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void changeThisAppsSetting() {
        FireChangeSettings editor = open(FireChangeSettings.class, null, 0);
        // Setting 2 is the one whose label is R.string.show_share, as the blurb below checks.
        select(editor, 2);
        ((Switch) editor.findViewById(R.id.switchSetting)).setChecked(true);
        Intent result = saved(editor);
        assertEquals(2, bundle(result).getInt(X + "SETTING"));
        assertEquals(app().getString(R.string.show_share) + ": true", blurb(result));
        fire(bundle(result));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app())
                .getBoolean("show_share", false));
        // Firing with true both stores the preference and enables the app's ShareSendActivity
        // component.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app(), app().getPackageName() + ".ShareSendActivity")));
    }

    /** Save is refused with the message and leaves no result. */
    static void refused(Activity editor, String message) {
        // Save must return null, show the given toast and leave no result intent.
        assertNull(save(editor));
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getResultIntent());
    }

    @Test
    public void editorsRefuseTheirInvalidInput() {
        String invalid = app().getString(R.string.invalid_input);
        refused(open(FireLaunchAppActivity.class, null, 0), invalid);
        refused(open(FireChangeLauncherActivity.class, null, 0), invalid);
        refused(open(FireTextProcessedActivity.class, null, 0), invalid);
        // A shortcut with a name but nothing to launch is still refused as invalid input.
        Activity shortcut = open(FireLaunchShortcutActivity.class, null, 0);
        set(shortcut, R.id.editTextName, "Note");
        refused(shortcut, invalid);
        for (Class<? extends Activity> c : Arrays.asList(
                FireShortcutAppActivity.class, FireDeletePinnedShortcutActivity.class)) {
            Activity editor = open(c, null, 0);
            set(editor, R.id.editTextLabel, "Note");
            // A label without a package is invalid input. A package with neither label nor id gets
            // the more specific label/id error.
            refused(editor, invalid);
            set(editor, R.id.editTextLabel, "");
            set(editor, R.id.editTextPackage, "com.acme");
            refused(editor, app().getString(R.string.shortcut_label_id_error));
        }
    }

    @Test
    public void pollingTimeIsOneToSixtySecondsOrAVariable() {
        FireChangeSettings editor = open(FireChangeSettings.class, null, 0);
        select(editor, 1);
        // Setting 1 shows the polling time row. Other settings are not checked here.
        assertEquals(android.view.View.VISIBLE, editor.findViewById(R.id.pollingLayout).getVisibility());
        // 0 and 61 fall outside 1 to 60, "abc" is not a number and "" is empty, so each is
        // refused.
        for (String bad : new String[]{"0", "61", "abc", ""}) {
            set(editor, R.id.editTextTime, bad);
            refused(editor, app().getString(R.string.invalid_input));
        }
        set(editor, R.id.editTextTime, "60");
        assertEquals("60", bundle(save(editor)).getString(X + "TEXT"));
        editor = open(FireChangeSettings.class, null, 0);
        select(editor, 1);
        set(editor, R.id.editTextTime, "%delay");
        Bundle b = bundle(saved(editor));
        assertEquals("%delay", b.getString(X + "TEXT"));
        // A variable time is stored as text, and no boolean value is saved with it.
        assertFalse(b.containsKey(X + "BOOLEAN"));
    }

    @Test
    public void resultFollowsTheHostsCapabilities() {
        // With capabilities 8, 16 and 32 the result carries a timeout request and the list of keys
        // to replace.
        Activity editor = open(FireDeletePinnedShortcutActivity.class, null, 8 | 16 | 32);
        set(editor, R.id.editTextPackage, "com.acme");
        set(editor, R.id.editTextLabel, "x".repeat(80));
        Intent result = save(editor);
        // The blurb keeps 43 of the 80 label characters, 60 characters after the 17-character
        // "com.acme, label: " prefix.
        assertEquals("com.acme, label: " + "x".repeat(43), blurb(result));
        assertEquals(30000, result.getIntExtra(T + "REQUESTED_TIMEOUT", 0));
        assertEquals(X + "PACKAGE " + X + "LABEL", bundle(result).getString(T + "VARIABLE_REPLACE_KEYS"));

        // Reopening the same bundle with capabilities 0 and saving drops both the timeout and the
        // replace-key list.
        Intent plain = save(open(FireDeletePinnedShortcutActivity.class, bundle(result), 0));
        assertFalse(plain.hasExtra(T + "REQUESTED_TIMEOUT"));
        assertFalse(bundle(plain).containsKey(T + "VARIABLE_REPLACE_KEYS"));

        editor = open(FireDeletePinnedShortcutActivity.class, null, 0);
        // Back alone does not close the editor. Only the don't-save menu item finishes it, with no
        // result.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        shadowOf(editor).clickMenuItem(R.id.twofortyfouram_locale_menu_dontsave);
        assertTrue(editor.isFinishing());
        assertNull(shadowOf(editor).getResultIntent());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void variableFieldsTakeHostVariablesReplacedAtFireTime() {
        // Each row is an editor class followed by pairs of variable button id and field id, so the
        // loop below steps by two from index 1.
        Object[][] editors = {
                {FireLaunchAppActivity.class, R.id.imageButtonAppVar, R.id.editTextApp, R.id.imageButtonDataVar, R.id.editTextData},
                {FireLaunchShortcutActivity.class, R.id.imageButtonShortcutVar, R.id.editTextName,
                        R.id.imageButtonIntentVar, R.id.editTextIntent},
                {FireShortcutAppActivity.class, R.id.imageButtonShortcutVar, R.id.editTextPackage,
                        R.id.imageButtonLabelVar, R.id.editTextLabel, R.id.imageButtonIdVar, R.id.editTextId},
                {FireDeletePinnedShortcutActivity.class, R.id.imageButtonShortcutVar, R.id.editTextPackage,
                        R.id.imageButtonLabelVar, R.id.editTextLabel, R.id.imageButtonIdVar, R.id.editTextId},
                {FireChangeLauncherActivity.class, R.id.imageButtonLauncherVar, R.id.editTextName},
                {FireChangeSettings.class, R.id.imageButtonTimeVar, R.id.editTextTime},
                {QueryForegroundApp.class, R.id.imageButtonAppsVar, R.id.editTextApp},
                {QueryReceivedIntentActivity.class, R.id.imageButtonCommandVar, R.id.editTextCommand,
                        R.id.imageButtonTextVar, R.id.editTextText, R.id.imageButtonSubjectVar, R.id.editTextSubject,
                        R.id.imageButtonFileVar, R.id.editTextFile, R.id.imageButtonSenderVar, R.id.editTextSender},
                {QueryProcessTextActivity.class, R.id.imageButtonProcessorVar, R.id.editTextProcessor}};
        for (Object[] e : editors) {
            Class<? extends Activity> c = (Class<? extends Activity>) e[0];
            Activity a = open(c, null, 8 | 16);
            for (int i = 1; i < e.length; i += 2) {
                EditText field = a.findViewById((int) e[i + 1]);
                field.setText("ab");
                // The cursor is placed between "a" and "b". The first listed variable, "%where",
                // must be inserted there, giving "a%whereb".
                field.setSelection(1);
                a.findViewById((int) e[i]).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // Item 0 is the only relevant variable that open passes.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
                assertEquals(c.getSimpleName() + i, "a%whereb", field.getText().toString());
            }
            Bundle saved = bundle(save(a));
            // Any saved value containing the variable must have its key listed in
            // VARIABLE_REPLACE_KEYS, or it would not be replaced at fire time.
            for (String key : saved.keySet())
                if (String.valueOf(saved.get(key)).contains("%where"))
                    assertTrue(c + key, String.valueOf(saved.getString(T + "VARIABLE_REPLACE_KEYS")).contains(key));
        }
    }
}
