/*
 * Tests the condition editors by opening each through the package manager, saving it, then sending
 * the saved bundle back as a QUERY_CONDITION broadcast. The shared helpers come from EditorsTest.
 * store, pickRow, requested and pass add database setup, dialog row picking and pass-through
 * bundles. The expected results are 16 when the queried state matches the saved condition and 17
 * when it does not.
 */
package com.zenrotro.intenttask.ui;

import android.app.*;
import android.content.*;
import android.database.sqlite.SQLiteDatabase;
import android.os.*;
import android.widget.*;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.core.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;


import java.util.Arrays;

import app.intent.*;

import static com.zenrotro.intenttask.ui.EditorsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The condition editors, opened as the host opens them, and the queries their bundles answer. */
@RunWith(RobolectricTestRunner.class)
public class ConditionEditorsTest {

    /**
     * Builds a processor entry for store. Nothing is written until store inserts it.
     */
    static RecordEntry processor(String name, int timeout, boolean modifies) {
        RecordEntry p = new RecordEntry();
        p.setText(name);
        p.setTimeout(timeout);
        p.setModifyText(modifies);
        return p;
    }

    /** Replaces the saved commands and processors through the app's database. */
    static void store(String[] commands, RecordEntry... processors) {
        // The app's own database helper is used, so the editors' pickers read the same rows. The
        // helper is closed in the finally block even when an insert fails.
        CommandDatabase db = IntentTask.getInstance(app()).getDatabase();
        SQLiteDatabase d = db.getWritableDatabase();
        try {
            // Every loaded command and processor is deleted first, so earlier tests never leave
            // extra rows in the pickers.
            db.deleteCommands(d, db.loadCommands(d));
            db.deleteProcessors(d, db.loadProcessors(d));
            for (String name : commands) {
                Command c = new Command();
                c.setText(name);
                db.insertCommand(d, c);
            }
            for (RecordEntry p : processors) db.insertProcessor(d, p);
        } finally {
            db.close();
        }
    }

    /** Waits for a dialog showing rows and taps the one whose text is row. */
    static void pickRow(String row) throws Exception {
        // The dialog's list may fill after it shows, so this waits for at least one row rather
        // than just for a dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog()
                .isShowing() && ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() > 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Compares each row's toString with row. A row that matches nothing is left unclicked and
        // nothing fails here.
        for (int p = 0; p < dialog.getListView().getCount(); p++)
            if (row.equals(dialog.getListView().getItemAtPosition(p).toString())) shadowOf(dialog).clickOnItem(p);
        // Idling the main looper runs the click's posted work, so the editor's fields are set
        // before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pass-through data of the last REQUEST_QUERY that names the process-text condition, or null. */
    static Bundle requested() {
        // Scans every recorded broadcast and keeps the last match. Earlier requests from the same
        // test are therefore overwritten.
        Bundle data = null;
        for (Intent i : shadowOf(app()).getBroadcastIntents())
            if ((LOC + "action.REQUEST_QUERY").equals(i.getAction()) && QueryProcessTextActivity.class.getName()
                    .equals(i.getStringExtra(LOC + "extra.ACTIVITY"))) data = i.getBundleExtra(T + "PASS_THROUGH_DATA");
        return data;
    }

    /**
     * A single-entry pass-through bundle whose key gets the app's extra prefix X, such as X +
     * "CMD".
     */
    static Bundle pass(String key, String value) {
        Bundle b = new Bundle();
        b.putString(X + key, value);
        return b;
    }

    @Test
    public void appInForegroundPickedBySelectApps() throws Exception {
        install("com.acme.notes", "Notes", Intent.CATEGORY_LAUNCHER);
        install("com.acme.maps", "maps", Intent.CATEGORY_LAUNCHER);
        // Opening with capability 16 shows a warning dialog first. Ticking its checkbox and
        // pressing positive lets the test reach the editor.
        QueryForegroundApp editor = open(QueryForegroundApp.class, null, 16);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) shadowOf(warning).getView().findViewById(R.id.checkBox)).setChecked(true);
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        set(editor, R.id.editTextApp, "com.acme.maps");
        editor.findViewById(R.id.imageButtonFindApp).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        SelectAppsActivity picker = Robolectric.buildActivity(SelectAppsActivity.class, pick.intent).setup().get();
        GridView grid = picker.findViewById(R.id.gridview);
        waitFor(() -> grid.getCount() > 0);
        int notes = position(grid.getAdapter(), "com.acme.notes");
        // The picker starts with the packages already typed in the field checked, so only maps is
        // checked. Tapping notes adds it, and accepting gives "com.acme.maps,com.acme.notes".
        assertEquals(1, grid.getCheckedItemCount());
        assertTrue(grid.isItemChecked(position(grid.getAdapter(), "com.acme.maps")));
        grid.performItemClick(null, notes, notes);
        shadowOf(picker).clickMenuItem(R.id.accept);
        shadowOf(editor).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("com.acme.maps,com.acme.notes", get(editor, R.id.editTextApp));

        Intent result = saved(editor);
        // The blurb lists the app labels in field order: maps, then Notes.
        assertEquals("In foreground: maps,Notes", blurb(result));
        assertTrue(result.getStringArrayExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES")[0]
                .startsWith("%itappname\n"));
        // The same dialog object is still the latest, so saving and the round trip in saved showed
        // no second warning.
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());

        IntentTask.getInstance(app()).setForegroundPackage("com.acme.notes");
        // Matches because the foreground package is one of the two saved packages. The result
        // extras carry it in %itapppkg.
        assertEquals(16, send("QUERY_CONDITION", bundle(result), null));
        assertEquals("com.acme.notes", returned.getBundle(T + "VARIABLES").getString("%itapppkg"));
        IntentTask.getInstance(app()).setForegroundPackage("com.acme.other");
        assertEquals(17, send("QUERY_CONDITION", bundle(result), null));

        editor = open(QueryForegroundApp.class, null, 0);
        set(editor, R.id.editTextApp, "%app1,%app2,%app3,%app4,%app5,%app6,%app7,%app8,%app9");
        // With nine variables the blurb gives the count instead of names.
        assertEquals("In foreground: 9", blurb(save(editor)));
    }

    @Test
    public void sharedContentMatchesPickedCommandAndExactText() throws Exception {
        store(new String[]{"mail", "print"});
        QueryReceivedIntentActivity editor = open(QueryReceivedIntentActivity.class, null, 0);
        editor.findViewById(R.id.imageButtonCommand).performClick();
        // Picking closes the variable dialog without leaving its fragment behind and writes the
        // command name into the field.
        pickRow("print");
        assertNull(editor.getFragmentManager().findFragmentByTag(dialog.VariableDialogFragment.TAG));
        assertEquals("print", get(editor, R.id.editTextCommand));
        set(editor, R.id.editTextText, "Hello");
        ((Switch) editor.findViewById(R.id.textExact)).setChecked(true);

        Intent result = saved(editor);
        assertTrue(blurb(result).startsWith("Command: print, text: Hello"));
        Bundle shared = pass("CMD", "print");
        shared.putString(X + "TEXT", "hello");
        // "hello" matches the saved "Hello" with the exact switch on, so the comparison here
        // ignores case. "hello world" fails because exact match rejects extra text.
        assertEquals(16, send("QUERY_CONDITION", bundle(result), shared));
        shared.putString(X + "TEXT", "hello world");
        assertEquals(17, send("QUERY_CONDITION", bundle(result), shared));
    }

    @Test
    public void regexSwitchTakesOverCaseAndExact() {
        Activity editor = open(QueryReceivedIntentActivity.class, new intenttask.ReceivedIntentVerifier
                .ReceivedIntentBuilder().setTextFilter("h.*", true, true, true).build(), 0);
        // With regex on in the saved filter, the exact and case switches are disabled. Turning
        // regex off enables both again.
        assertFalse(editor.findViewById(R.id.textExact).isEnabled() || editor.findViewById(R.id.textCase).isEnabled());
        ((Switch) editor.findViewById(R.id.textRegex)).setChecked(false);
        assertTrue(editor.findViewById(R.id.textExact).isEnabled() && editor.findViewById(R.id.textCase).isEnabled());
    }

    @Test
    public void processTextEventForPickedProcessor() throws Exception {
        store(new String[0], processor("upper", 5, false), processor("lower", 5, false));
        QueryProcessTextActivity editor = open(QueryProcessTextActivity.class, null, 16);
        // Saving without picking a processor gives the all-processors blurb.
        assertEquals("Text for " + app().getString(R.string.all_processors), blurb(save(editor)));
        editor = open(QueryProcessTextActivity.class, null, 0);
        editor.findViewById(R.id.imageButtonProcessor).performClick();
        pickRow("upper");
        assertNull(editor.getFragmentManager().findFragmentByTag(processors.ProcessorPicker.TAG));
        Intent result = saved(editor);
        assertEquals("Text for upper", blurb(result));

        Intent select = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "abc").putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true);
        // The system's text selection intent resolves first to the app's ProcessTextActivity,
        // which lists the stored processors.
        assertEquals(ProcessTextActivity.class.getName(), app().getPackageManager()
                .queryIntentActivities(select, 0).get(0).activityInfo.name);
        Activity process = Robolectric.buildActivity(ProcessTextActivity.class, select).setup().get();
        pickRow("upper");
        // Picking a processor finishes the activity and broadcasts REQUEST_QUERY. That broadcast's
        // pass-through data carries the selected text, the processor name and the read-only flag.
        assertTrue(process.isFinishing());
        Bundle data = requested();
        assertEquals(Arrays.asList("abc", "upper", true),
                Arrays.asList(data.getString(X + "TEXT"), data.getString(X + "CMD"), data.getBoolean(X + "READONLY")));
        assertEquals(16, send("QUERY_CONDITION", bundle(result), data));
        assertEquals("true", returned.getBundle(T + "VARIABLES").getString("%itreadonly"));
        // The same saved condition fails when the pass-through data names a different processor.
        assertEquals(17, send("QUERY_CONDITION", bundle(result), pass("CMD", "lower")));
    }
}
