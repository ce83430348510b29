/*
 * Robolectric tests for the pickers: the single-app grid with its search, the multi-app grid whose
 * selection survives filtering and recreation, LauncherPickerDialog's list of home apps, editors
 * whose pickers are cancelled, and AppIconLoader with a reused view. Grids fill after setup, so
 * the tests poll with waitFor before reading them. installApps gives every test the same apps,
 * including one package with two matching activities, which lets the tests check that each package
 * shows once.
 */
package com.zenrotro.intenttask.ui;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.view.MenuItem;
import android.widget.*;

import com.zenrotro.intenttask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;


import java.time.Duration;
import java.util.*;

import app.intent.AppEntry;
import app.ui.*;

import static com.zenrotro.intenttask.ui.ConditionEditorsTest.*;
import static com.zenrotro.intenttask.ui.EditorsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app, launcher, shortcut, command and processor pickers. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    /**
     * Reads the name of each row, taking every adapter item as an AppEntry.
     */
    static List<String> labels(Adapter rows) {
        List<String> l = new ArrayList<>();
        for (int p = 0; p < rows.getCount(); p++) l.add(((AppEntry) rows.getItem(p)).getName());
        return l;
    }

    /** Installs the apps the tests here pick from; com.acme.notes has a second activity, registered later. */
    static void installApps(String category) {
        // Notes is registered before Zed in the same package; the tests expect only the Notes row
        // to appear.
        install("com.acme.notes", "Notes", category);
        install("com.acme.book", "notebook", category);
        install("com.acme.maps", "Maps", category);
        install("com.acme.notes", "Zed", category);
    }

    @Test
    public void selectAppListsLaunchableAppsByNameAndSearches() throws Exception {
        installApps(Intent.CATEGORY_LAUNCHER);
        Activity picker = Robolectric.buildActivity(SelectAppActivity.class).setup().get();
        GridView grid = picker.findViewById(R.id.gridview);
        waitFor(() -> grid.getCount() > 0);
        List<String> names = labels(grid.getAdapter());
        // Comparing names with their own case-insensitive sort checks the order: Maps, notebook,
        // Notes, because b sorts before s.
        List<String> sorted = new ArrayList<>(names);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, names);
        assertTrue(names.containsAll(Arrays.asList("Maps", "notebook", "Notes")));
        assertFalse(names.contains("Zed"));

        MenuItem search = shadowOf(picker).getOptionsMenu().findItem(R.id.search_menu);
        search.expandActionView();
        SearchView view = (SearchView) search.getActionView();
        // The query is typed but not submitted, and idling 300 ms lets the suggestions settle;
        // column 1 holds the name, and NOTE matches both n-names regardless of case but not Maps.
        view.setQuery("NOTE", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Cursor hints = view.getSuggestionsAdapter().getCursor();
        List<String> hinted = new ArrayList<>();
        while (hints.moveToNext()) hinted.add(hints.getString(1));
        assertEquals(Arrays.asList("notebook", "Notes"), hinted);
        // The submitted pattern leaves a single cell, notebook.
        view.setQuery("*book", true);
        waitFor(() -> grid.getCount() == 1);
        search.collapseActionView();
        // Collapsing the search restores the full list in its first order.
        assertEquals(names, labels(grid.getAdapter()));

        shadowOf(picker).clickMenuItem(android.R.id.home);
        assertTrue(picker.isFinishing());
        // Up navigation finishes the picker with RESULT_CANCELED and no result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void selectAppsKeepsItsSelectionInOrder() throws Exception {
        installApps(Intent.CATEGORY_LAUNCHER);
        ArrayList<AppEntry> start = new ArrayList<>();
        // Starting selection: maps is installed, and com.acme.gone is not.
        for (String pkg : new String[]{"com.acme.maps", "com.acme.gone"}) {
            AppEntry e = new AppEntry();
            e.setPackageName(pkg);
            start.add(e);
        }
        ActivityController<SelectAppsActivity> c = Robolectric.buildActivity(SelectAppsActivity.class,
                new Intent(app(), SelectAppsActivity.class).putExtra("start", start)).setup();
        GridView grid = c.get().findViewById(R.id.gridview);
        waitFor(() -> grid.getCount() > 0);
        int notes = position(grid.getAdapter(), "com.acme.notes"), book = position(grid.getAdapter(), "com.acme.book");
        // book is checked once, and notes is checked and then unchecked by the second click.
        grid.performItemClick(null, book, book);
        grid.performItemClick(null, notes, notes);
        grid.performItemClick(null, notes, notes);
        MenuItem search = shadowOf(c.get()).getOptionsMenu().findItem(R.id.search_menu);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("n*", true);
        waitFor(() -> grid.getCount() == 2);
        assertTrue(grid.isItemChecked(position(grid.getAdapter(), "com.acme.book")));
        assertFalse(grid.isItemChecked(position(grid.getAdapter(), "com.acme.notes")));
        search.collapseActionView();
        c.recreate();
        GridView again = c.get().findViewById(R.id.gridview);
        waitFor(() -> again.getCount() > 0);
        shadowOf(c.get()).clickMenuItem(R.id.accept);
        // After recreation, the result keeps the starting entries first and the later pick after
        // them, and drops the package that is not installed.
        assertEquals(Arrays.asList("com.acme.maps", "com.acme.book"),
                shadowOf(c.get()).getResultIntent().getStringArrayListExtra("result"));
    }

    @Test
    public void launcherPickerListsEachHomeAppOnce() {
        installApps(Intent.CATEGORY_HOME);
        FireChangeLauncherActivity editor = open(FireChangeLauncherActivity.class, null, 0);
        // Runs twice: without exclusion this app's own home entry appears, sorted in by name, and
        // with exclusion it is absent; Notes shows once either time.
        for (boolean excludeSelf : new boolean[]{false, true}) {
            LauncherPickerDialog.newInstance(Intent.ACTION_MAIN, Intent.CATEGORY_HOME, "", excludeSelf)
                    .show(editor.getFragmentManager(), LauncherPickerDialog.TAG);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            List<String> names = labels(dialog.getListView().getAdapter());
            List<String> expected = new ArrayList<>(Arrays.asList("Maps", "notebook", "Notes"));
            if (!excludeSelf) expected.add(app().getString(R.string.app_name));
            expected.sort(String.CASE_INSENSITIVE_ORDER);
            assertEquals(expected, names);
            // Cancelling removes the fragment, so the next pass shows a fresh dialog under the
            // same tag.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(editor.getFragmentManager().findFragmentByTag(LauncherPickerDialog.TAG));
        }
    }

    @Test
    public void cancelledPickersLeaveTheFields() throws Exception {
        // Stored entries give the command and processor pickers something to list.
        store(new String[]{"mail"}, processor("upper", 1, false));
        // Parallel arrays indexed by e: editor, picker button, field and fragment tag.
        Activity[] editors = {open(FireShortcutAppActivity.class, null, 0),
                open(QueryReceivedIntentActivity.class, null, 0),
                open(QueryProcessTextActivity.class, null, 0)};
        int[] buttons = {R.id.imageButtonShortcut, R.id.imageButtonCommand, R.id.imageButtonProcessor};
        int[] fields = {R.id.editTextPackage, R.id.editTextCommand, R.id.editTextProcessor};
        String[] tags = {ShortcutPickerFragment.TAG, dialog.VariableDialogFragment.TAG, processors.ProcessorPicker.TAG};
        for (int e = 0; e < 3; e++) {
            editors[e].findViewById(buttons[e]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(editors[e].getFragmentManager().findFragmentByTag(tags[e]));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(editors[e].getFragmentManager().findFragmentByTag(tags[e]));
            // After a cancel, each field keeps its empty text.
            assertEquals("", get(editors[e], fields[e]));
        }
    }

    @Test
    public void aRecycledIconViewShowsTheIconOfItsNewApp() throws Exception {
        // Two distinct 1x1 bitmaps; maps is a copy, so assertSame can tell them apart.
        Bitmap notes = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), maps = notes.copy(notes.getConfig(), false);
        // The notes icon has to be loaded from the package manager, while the maps icon is already
        // cached.
        shadowOf(app().getPackageManager()).setApplicationIcon("com.acme.notes",
                new BitmapDrawable(app().getResources(), notes));
        BitmapCache<String> cache = new BitmapCache<>();
        cache.put("com.acme.maps", maps);
        ImageView view = new ImageView(app());
        AppIconLoader loader = new AppIconLoader(app(), cache);
        // Two requests on one view, as a reused grid cell gets; the notes load ends after maps is
        // shown, and the view must still show maps once it lands in the cache.
        loader.displayIcon("com.acme.notes", view);
        loader.displayIcon("com.acme.maps", view);
        waitFor(() -> cache.get("com.acme.notes") != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(maps, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
