package com.zenrotro.intenttask.ui.commands;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.core.CommandDatabaseTest;
import com.zenrotro.intenttask.ui.processors.ProcessorDeleteFragment;
import com.zenrotro.intenttask.ui.processors.ProcessorEditActivity;
import com.zenrotro.intenttask.ui.processors.ProcessorListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.zenrotro.intenttask.core.CommandDatabaseTest.stored;
import static org.robolectric.Shadows.shadowOf;

/** The command and processor lists and editors. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void emptyDatabase() {
        CommandDatabaseTest.clear();
    }

    /** Runs the main looper until the condition holds (background work runs on real threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = SystemClock.uptimeMillis() + 10000;
        while (!condition.getAsBoolean() && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The names the list shows, in its order. */
    private static String shown(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(list.getItemAtPosition(i).toString());
        return names.toString();
    }

    private static Activity open(Intent intent) {
        Activity activity = Robolectric.buildActivity(ReflectionHelpers.loadClass(CommandsTest.class.getClassLoader(),
                intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Fills the editor's text fields (null leaves one as it is) and saves. */
    private static void save(Activity editor, String name, String number, Boolean modifies) {
        if (name != null) ((EditText) editor.findViewById(R.id.editTextName)).setText(name);
        if (modifies != null) ((Switch) editor.findViewById(R.id.switchModify)).setChecked(modifies);
        EditText field = editor.findViewById(modifies == null ? R.id.editTextPriority : R.id.editTextTime);
        if (number != null) field.setText(number);
        ShadowToast.reset();
        shadowOf(editor).clickMenuItem(R.id.save_device);
        waitFor(() -> editor.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
    }

    /**
     * Adds through the list's button, opens the row at editRow (edit: name and number shown, new
     * number, new switch), then deletes every row at once; expected: list and tables after adding
     * and after editing.
     */
    private void listAddEditDelete(Class<? extends Activity> listType, String[][] adds, int editRow,
                                   String[] edit, String[] expected) {
        Activity list = open(new Intent(app, listType));
        ListView listView = list.findViewById(R.id.listView);
        waitFor(() -> listView.getCount() == 0);
        for (String[] add : adds) {
            list.findViewById(R.id.fab_add_device).performClick();
            Activity editor = open(shadowOf(app).getNextStartedActivity());
            save(editor, add[0], add[1], add.length > 2 ? Boolean.valueOf(add[2]) : null);
            assertTrue(editor.isFinishing());
        }
        waitFor(() -> shown(listView).equals(expected[0]));
        assertEquals(expected[1], stored());

        listView.performItemClick(null, editRow, 0);
        Activity editor = open(shadowOf(app).getNextStartedActivity());
        EditText name = editor.findViewById(R.id.editTextName);
        assertEquals(edit[0], name.getText().toString());
        assertFalse(name.isEnabled());
        Boolean modifies = edit.length > 3 ? Boolean.valueOf(edit[3]) : null;
        EditText number = editor.findViewById(modifies == null ? R.id.editTextPriority : R.id.editTextTime);
        assertEquals(edit[1], number.getText().toString());
        save(editor, null, edit[2], modifies);
        assertTrue(editor.isFinishing());
        waitFor(() -> shown(listView).equals(expected[2]));
        assertEquals(expected[3], stored());

        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        listView.performItemClick(null, 1, 1);
        assertEquals(2, listView.getCheckedItemCount());
        ActionMode mode = ReflectionHelpers.getField(listView, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.delete_device, 0);
        waitFor(() -> listView.getCount() == 0 && listView.isEnabled());
        assertEquals("[]", stored());
    }

    /** Saves "Alarm" with 0.5 or 3; each later input {name, number, toast} is refused with that toast. */
    private void refuses(Class<? extends Activity> editorType, Boolean modifies, Object[][] inputs) {
        save(open(new Intent(app, editorType)), "Alarm", modifies == null ? "0.5" : "3", modifies);
        Activity editor = open(new Intent(app, editorType));
        for (Object[] input : inputs) {
            save(editor, (String) input[0], (String) input[1], modifies);
            assertEquals(app.getString((Integer) input[2]), ShadowToast.getTextOfLatestToast());
            assertFalse(editor.isFinishing());
        }
    }

    /** Starts deleting the list's first row; the delete's background work waits in the returned list. */
    private static List<Runnable> startDeleting(ActivityController<? extends Activity> list) {
        ListView listView = list.get().findViewById(R.id.listView);
        waitFor(() -> listView.getCount() > 0);
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        ActionMode mode = ReflectionHelpers.getField(listView, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.delete_device, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        return held;
    }

    @Test
    public void deleteEndingWhileTheListIsAwayIsToldOnlyToAListThatIsBack() {
        save(open(new Intent(app, CommandEditActivity.class)), "Alarm", "0.5", null);
        save(open(new Intent(app, ProcessorEditActivity.class)), "Upper", "5", true);
        save(open(new Intent(app, ProcessorEditActivity.class)), "Log", "", false);

        ActivityController<CommandListActivity> commands = Robolectric.buildActivity(CommandListActivity.class).setup();
        List<Runnable> delete = startDeleting(commands);
        commands.pause().stop().destroy(); // back key or rotation
        delete.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<ProcessorListActivity> processors = Robolectric.buildActivity(ProcessorListActivity.class).setup();
        delete = startDeleting(processors);
        processors.pause().saveInstanceState(new Bundle()).stop(); // home key
        delete.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        processors.start().resume();
        ListView listView = processors.get().findViewById(R.id.listView);
        waitFor(() -> listView.getCount() == 1 && listView.isEnabled());
        assertNull(processors.get().getFragmentManager().findFragmentByTag(ProcessorDeleteFragment.TAG));
        delete = startDeleting(processors);
        processors.pause().stop().destroy();
        delete.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", stored());
    }

    @Test
    public void editorFormsCanBeAddedToAContainer() {
        Activity[] editors = {open(new Intent(app, CommandEditActivity.class)), open(new Intent(app, ProcessorEditActivity.class))};
        Fragment[] forms = {new SaveFragment(), new com.zenrotro.intenttask.ui.processors.SaveFragment()};
        for (int i = 0; i < editors.length; i++) {
            editors[i].getFragmentManager().beginTransaction().add(android.R.id.content, forms[i]).commitNow();
            assertSame(editors[i].findViewById(android.R.id.content), forms[i].getView().getParent());
        }
    }

    @Test
    public void commandsAreListedAddedEditedAndDeletedTogether() {
        listAddEditDelete(CommandListActivity.class, new String[][]{{"Lights off", "0.9"}, {"Alarm", "0.1"}}, 1,
                new String[]{"Lights off", "0.900000", "0.05"},
                new String[]{"[Alarm, Lights off]", "[0.9\u0007Lights off, 0.1\u0007Alarm]",
                        "[Lights off, Alarm]", "[0.05\u0007Lights off, 0.1\u0007Alarm]"});
    }

    @Test
    public void commandEditorRefusesDuplicateNamesAndInvalidPriorities() {
        refuses(CommandEditActivity.class, null, new Object[][]{{"ALARM", "0.5", R.string.name_exist},
                {"Other", "1.5", R.string.invalid_input}, {"Other", "-0.1", R.string.invalid_input},
                {"Other", "high", R.string.invalid_input}, {"", "0.5", R.string.invalid_input}});
        assertEquals("[0.5\u0007Alarm]", stored());
    }

    @Test
    public void processorsAreListedAddedEditedAndDeletedTogether() {
        listAddEditDelete(ProcessorListActivity.class, new String[][]{{"Upper", "5", "true"}, {"Log", "", "false"}}, 0,
                new String[]{"Upper", "5", "8", "true"},
                new String[]{"[Upper, Log]", "[5\u0007Upper\u0007true, 0\u0007Log\u0007false]",
                        "[Upper, Log]", "[8\u0007Upper\u0007true, 0\u0007Log\u0007false]"});
    }

    @Test
    public void processorEditorRefusesDuplicateNamesAndInvalidTimeouts() {
        refuses(ProcessorEditActivity.class, true, new Object[][]{{"alarm", "3", R.string.name_exist},
                {"Other", "-1", R.string.invalid_input}, {"Other", "soon", R.string.invalid_input},
                {"Other", "", R.string.invalid_input}, {"", "3", R.string.invalid_input}});
        assertEquals("[3\u0007Alarm\u0007true]", stored());
    }
}
