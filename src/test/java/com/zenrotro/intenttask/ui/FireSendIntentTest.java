/*
 * Tests the Send Intent editor as the host opens it through EDIT_SETTING, saves it and fires it.
 * Its helpers open the editor, read and set fields, reach the extras adapter and save from the
 * menu. One test reopens the saved bundle and fires it, checking the intent the app sends. Others
 * cover input checks, each picker dialog, the extra rows and the walk through storage grants
 * before the file picker. That walk must also survive a saved-state round trip.
 */
package com.zenrotro.intenttask.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrotro.intenttask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import adapter.ExtraAdapter;
import adapter.ExtraTouchCallback;
import app.intent.ExtraItem;
import app.intent.ExtraType;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Send Intent editor as the host opens it with EDIT_SETTING. */
@RunWith(RobolectricTestRunner.class)
public class FireSendIntentTest {
    private static final String L = "com.twofortyfouram.locale.intent.", X = "com.zenrotro.intenttask.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the editor the way the host does: the EDIT_SETTING activity named FireSendIntent. */
    static ActivityController<FireSendIntent> open(Bundle bundle) {
        // The editor is opened with capabilities 8, 16 and 32, and one relevant variable, "%host",
        // which the variable picker offers first.
        Intent edit = new Intent(L + "action.EDIT_SETTING")
                .putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 8 | 16 | 32)
                .putExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES", new String[]{"%host\nHost\n"});
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(edit, 0)) {
            // The component is taken from the resolved entry whose name matches, so the editor is
            // reached the way the host finds it.
            if (info.activityInfo.name.equals(FireSendIntent.class.getName())) {
                edit.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (bundle != null) edit.putExtra(L + "extra.BUNDLE", bundle);
        ActivityController<FireSendIntent> c = Robolectric.buildActivity(FireSendIntent.class, edit).setup();
        // Pickers and lists may post work during setup, so the looper is idled before tests touch
        // the editor.
        idle();
        return c;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(FireSendIntent a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void set(FireSendIntent a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    static ExtraAdapter extras(FireSendIntent a) {
        return (ExtraAdapter) ((RecyclerView) a.findViewById(R.id.extraList)).getAdapter();
    }

    private static Intent save(FireSendIntent a) {
        shadowOf(a).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        // Returns null when the editor stays open, without checking the result code.
        return a.isFinishing() ? shadowOf(a).getResultIntent() : null;
    }

    /** Empty editor -> save -> reopen filled from the bundle -> FIRE_SETTING sends the intent. */
    @Test
    public void saveReopenAndFire() {
        FireSendIntent a = open(null).get();
        assertEquals("", text(a, R.id.editTextAction));
        set(a, R.id.editTextAction, "com.example.PING");
        set(a, R.id.editTextPackage, "com.example.app");
        set(a, R.id.editTextFlags, "%flags");
        ((Spinner) a.findViewById(R.id.spinnerTarget)).setSelection(2);
        idle();
        ((Switch) a.findViewById(R.id.switchOutput)).setChecked(true);
        // Extras are added straight to the adapter. Each row is saved as "TYPE||name||value", here
        // "INT_ARRAY||n||1,2".
        extras(a).add(new ExtraItem(ExtraType.INT_ARRAY, "n", "1,2"));
        Intent result = save(a);
        assertEquals("com.example.PING to Broadcast receiver", result.getStringExtra(L + "extra.BLURB"));
        assertEquals(30000, result.getIntExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", 0));
        String[] vars = result.getStringArrayExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES");
        assertEquals(1, vars.length);
        assertTrue(vars[0].startsWith("%itvars()\n"));
        Bundle bundle = result.getBundleExtra(L + "extra.BUNDLE");
        // The replace keys list, in this order, the four fields that may hold variables. Only
        // FLAGS holds one here.
        assertEquals(X + "ACTION " + X + "PACKAGE " + X + "FLAGS " + X + "EXTRAS",
                bundle.getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS"));

        a = open(bundle).get();
        assertEquals("com.example.PING", text(a, R.id.editTextAction));
        assertEquals("com.example.app", text(a, R.id.editTextPackage));
        assertEquals(2, ((Spinner) a.findViewById(R.id.spinnerTarget)).getSelectedItemPosition());
        Switch output = a.findViewById(R.id.switchOutput);
        assertTrue(output.isChecked());
        assertEquals("INT_ARRAY||n||1,2", extras(a).getItem(0).toString());
        assertEquals("%flags", text(a, R.id.editTextFlags));
        output.setChecked(false);
        set(a, R.id.editTextFlags, "32");
        bundle = save(a).getBundleExtra(L + "extra.BUNDLE");

        // Clearing first means the last recorded broadcast after firing is the one the app sent.
        shadowOf(app).clearBroadcastIntents();
        app.sendOrderedBroadcast(new Intent(L + "action.FIRE_SETTING").setPackage(app.getPackageName())
                .putExtra(L + "extra.BUNDLE", bundle), null);
        idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent ping = sent.get(sent.size() - 1);
        assertEquals("com.example.PING", ping.getAction());
        assertEquals("com.example.app", ping.getPackage());
        // The sent flags are the typed 32 plus FLAG_ACTIVITY_NEW_TASK. INT_ARRAY text "1,2"
        // becomes the int array {1, 2}.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | 32, ping.getFlags());
        assertArrayEquals(new int[]{1, 2}, ping.getIntArrayExtra("n"));
    }

    /** A class without a package, or an extra whose value is neither of its type nor a variable: a toast, no result. */
    @Test
    public void invalidInputKeepsEditorOpen() {
        FireSendIntent a = open(null).get();
        set(a, R.id.editTextClass, "com.example.Main");
        assertNull(save(a));
        // A class name without a package is refused first.
        assertEquals(a.getString(R.string.classname_error), ShadowToast.getTextOfLatestToast());
        set(a, R.id.editTextPackage, "com.example");
        ExtraItem count = new ExtraItem(ExtraType.INT, "count", "many");
        extras(a).add(count);
        assertNull(save(a));
        // "many" is neither an int nor a variable, so the toast names the extra "count". The value
        // "%count" is accepted.
        assertEquals(a.getString(R.string.extra_not_valid, "count"), ShadowToast.getTextOfLatestToast());
        count.setValue("%count");
        ExtraItem file = new ExtraItem(ExtraType.URI, "file", "file");
        extras(a).add(file);
        extras(a).add(new ExtraItem(ExtraType.URI_ARRAY, "files", "%file,content://x/1"));
        assertNull(save(a));
        assertEquals(a.getString(R.string.extra_not_valid, "file"), ShadowToast.getTextOfLatestToast());
        file.setValue("%file");
        // The saved list keeps the rows in the order they were added.
        assertEquals(Arrays.asList("INT||count||%count", "URI||file||%file", "URI_ARRAY||files||%file,content://x/1"),
                save(a).getBundleExtra(L + "extra.BUNDLE").getStringArrayList(X + "EXTRAS"));
    }

    private static AlertDialog click(FireSendIntent a, int id) {
        a.findViewById(id).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pick(FireSendIntent a, int button, int item) {
        // Clicking an item closes the picker. Idling lets the chosen value reach the field.
        shadowOf(click(a, button)).clickOnItem(item);
        idle();
    }

    /** Each picker and the variable button fill their own field. */
    @Test
    public void pickersFillTheirFields() {
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The viewer answers VIEW with CATEGORY_DEFAULT, so it is listed once the action is VIEW.
        pm.addIntentFilterForActivity(viewer, filter);
        FireSendIntent a = open(null).get();
        pick(a, R.id.imageButtonActionVar, 0);
        assertEquals("%host", text(a, R.id.editTextAction));
        // Item 7 of the action picker is ACTION_VIEW, as the assertion shows.
        pick(a, R.id.imageButtonAction, 7);
        assertEquals(Intent.ACTION_VIEW, text(a, R.id.editTextAction));
        pick(a, R.id.imageButtonMime, 0);
        assertEquals("*/*", text(a, R.id.editTextMime));
        AlertDialog categories = click(a, R.id.imageButtonCategory);
        String first = ((ItemPickerDialog.PickerItem) categories.getListView().getItemAtPosition(0)).getValue();
        shadowOf(categories).clickOnItem(0);
        idle();
        assertEquals(first, text(a, R.id.editTextCategory));
        set(a, R.id.editTextCategory, "");
        set(a, R.id.editTextMime, "");
        // With category and MIME cleared and the action left as VIEW, the first package offered is
        // the viewer registered above, and its class follows.
        pick(a, R.id.imageButtonPackage, 0);
        assertEquals("com.example.viewer", text(a, R.id.editTextPackage));
        pick(a, R.id.imageButtonClass, 0);
        assertEquals("com.example.viewer.Main", text(a, R.id.editTextClass));

        AlertDialog flags = click(a, R.id.imageButtonFlags);
        List<CharSequence> names = Arrays.asList(shadowOf(flags).getItems());
        // The flags dialog is multi-choice. Two ticked flags plus positive write their OR as a
        // decimal number.
        shadowOf(flags).clickOnItem(names.indexOf("FLAG_ACTIVITY_NEW_TASK"));
        shadowOf(flags).clickOnItem(names.indexOf("FLAG_ACTIVITY_CLEAR_TOP"));
        flags.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(String.valueOf(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                text(a, R.id.editTextFlags));
        // No picker fragment remains after all the dialogs are closed.
        assertTrue(a.getFragmentManager().getFragments().isEmpty());
    }

    /** Adding, editing, dragging and swiping rows changes the saved EXTRAS list. */
    @Test
    public void extraRowsEditDragAndSwipe() {
        FireSendIntent a = open(null).get();
        set(a, R.id.editTextAction, Intent.ACTION_SEND);
        set(a, R.id.editTextMime, "text/plain");
        // With ACTION_SEND and text/plain, the new row is preset as a STRING extra named
        // EXTRA_TEXT.
        a.findViewById(R.id.imageButtonAddExtra).performClick();
        set(a, R.id.editTextMime, "");
        // With the MIME cleared, the next two rows start empty.
        a.findViewById(R.id.imageButtonAddExtra).performClick();
        a.findViewById(R.id.imageButtonAddExtra).performClick();
        idle();
        RecyclerView list = a.findViewById(R.id.extraList);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0),
                second = list.findViewHolderForAdapterPosition(1);
        ((EditText) first.itemView.findViewById(R.id.extraValue)).setText("hi");
        ((EditText) second.itemView.findViewById(R.id.extraName)).setText("n");
        ((Spinner) second.itemView.findViewById(R.id.extraType)).setSelection(ExtraType.LONG.ordinal());
        ((EditText) second.itemView.findViewById(R.id.extraValue)).setText("7");
        idle();
        // The touch callback is driven directly. Moving the second row onto the first swaps them,
        // and swiping removes the third, empty row.
        ExtraTouchCallback touch = new ExtraTouchCallback(extras(a));
        touch.onMove(list, second, first);
        touch.onSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.LEFT);
        Bundle bundle = save(a).getBundleExtra(L + "extra.BUNDLE");
        // Saved order follows the rows after the move: the LONG row first, then the EXTRA_TEXT
        // row.
        assertEquals(Arrays.asList("LONG||n||7", "STRING||" + Intent.EXTRA_TEXT + "||hi"),
                bundle.getStringArrayList(X + "EXTRAS"));
    }

    private static int asked(FireSendIntent a, int button) {
        if (button != 0) a.findViewById(button).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // Passing 0 only reads the next started request without clicking. With no request the
        // result is 0.
        return asked == null ? 0 : asked.requestCode;
    }

    private void addVolume(String id, File path, boolean removable) {
        // A non-removable volume is marked primary and emulated. A removable one is the SD card,
        // with its id as the filesystem UUID.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(id, path,
                id, Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(!removable)
                .setIsEmulated(!removable).setIsRemovable(removable).setFsUuid(id).build());
    }

    /**
     * The file button asks for the primary grant, then the SD-card grant, then opens the
     * picker; granted or refused grants are skipped later. The walk and the rows survive a recreation.
     */
    @Test
    public void filePickWalksGrants() {
        addVolume("primary", Environment.getExternalStorageDirectory(), false);
        addVolume("AB12-CD34", new File("/storage/AB12-CD34"), true);
        ActivityController<FireSendIntent> c = open(null);
        FireSendIntent a = c.get();
        // Request 4 is the primary storage grant, asked first.
        assertEquals(4, asked(a, R.id.imageButtonDataFile));
        extras(a).add(new ExtraItem(ExtraType.LONG, "kept", "1"));
        Bundle state = new Bundle();
        c.pause().stop().saveInstanceState(state);
        // The saved state is written to and read back from a Parcel, so everything the editor
        // stores must be parcelable.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        state = parcel.readBundle();
        // The new activity is built from the same intent with the restored state, as after a
        // recreation.
        a = Robolectric.buildActivity(FireSendIntent.class, a.getIntent()).setup(state).get();
        a.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(Uri.parse(
                "content://com.android.externalstorage.documents/tree/primary%3A")));
        // After the primary grant the walk continues with request 5 for the SD card. Cancelling it
        // still goes on to request 1, the file picker.
        assertEquals(5, asked(a, 0));
        a.onActivityResult(5, Activity.RESULT_CANCELED, null);
        assertEquals(1, asked(a, 0));
        a.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
        assertEquals("content://docs/1", text(a, R.id.editTextData));

        set(a, R.id.editTextAction, Intent.ACTION_SEND);
        set(a, R.id.editTextMime, "image/png");
        // Both grants were already answered, one granted and one refused, so the extra file button
        // goes straight to picker request 2.
        assertEquals(2, asked(a, R.id.imageButtonExtraFile));   // granted and refused: skipped
        a.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/2")));
        assertEquals("LONG||kept||1", extras(a).getItem(0).toString());
        // The row added before the recreation survives it. The picked file is appended as an
        // EXTRA_STREAM URI extra.
        assertEquals("URI||" + Intent.EXTRA_STREAM + "||content://docs/2", extras(a).getItem(1).toString());
    }
}
