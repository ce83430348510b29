package com.zenrotro.intenttask.core;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.zenrotro.intenttask.core.CommandDatabase.SaveResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.intent.Command;
import app.intent.RecordEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules of the command and processor tables. */
@RunWith(RobolectricTestRunner.class)
public class CommandDatabaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static CommandDatabase database() {
        return IntentTask.getInstance(RuntimeEnvironment.getApplication()).getDatabase();
    }

    /** Empties both tables through the app's own methods (the database outlives a test). */
    public static void clear() {
        CommandDatabase database = database();
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            database.deleteCommands(db, database.loadCommands(db));
            database.deleteProcessors(db, database.loadProcessors(db));
        } finally {
            database.close();
        }
    }

    /** The rows of both tables, each in its backup line form. */
    public static String stored() {
        List<String> rows = new ArrayList<>();
        CommandDatabase database = database();
        SQLiteDatabase db = database.getReadableDatabase();
        try {
            for (Command c : database.loadCommands(db)) rows.add(c.serialize());
            for (RecordEntry p : database.loadProcessors(db)) rows.add(p.serialize());
        } finally {
            database.close();
        }
        return rows.toString();
    }

    private static Command command(String name, float priority) {
        Command c = new Command();
        c.setText(name);
        c.setWeight(priority);
        return c;
    }

    private static RecordEntry processor(String name, int timeout) {
        RecordEntry p = new RecordEntry();
        p.setText(name);
        p.setTimeout(timeout);
        return p;
    }

    @Test
    public void namesAreUniqueIgnoringCaseAndUpdateAndDeleteFindTheStoredName() {
        clear();
        CommandDatabase database = database();
        int[] told = {0};
        CommandDatabase.DataChangeListener listener = () -> told[0]++;
        database.addCommandListener(listener);
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            assertEquals(SaveResult.SUCCESS, database.insertCommand(db, command(" Echo \"it's\" ", 0.5f)));
            assertEquals(SaveResult.DUPLICATED_NAME, database.insertCommand(db, command("echo \"IT'S\"", 1f)));
            assertEquals(SaveResult.SUCCESS, database.updateCommand(db, command("Echo \"it's\"", 0.25f)));
            assertEquals(SaveResult.GENERIC_ERROR, database.updateCommand(db, command("missing", 1f)));
            assertEquals(2, told[0]);
            assertEquals("0.25\u0007Echo \"it's\"", database.loadCommands(db).get(0).serialize());

            assertEquals(SaveResult.SUCCESS, database.insertProcessor(db, processor("Upper", 3)));
            assertEquals(SaveResult.DUPLICATED_NAME, database.insertProcessor(db, processor("uPPER", 9)));
            assertEquals(SaveResult.SUCCESS, database.updateProcessor(db, processor("Upper", 7)));
            assertEquals(SaveResult.GENERIC_ERROR, database.updateProcessor(db, processor("Lower", 7)));
            assertEquals(7, database.loadProcessors(db).get(0).getTimeout());

            database.deleteCommands(db, database.loadCommands(db));
            database.deleteProcessors(db, Collections.singletonList(processor("Upper", 0)));
            assertTrue(database.loadCommands(db).isEmpty());
            assertTrue(database.loadProcessors(db).isEmpty());
        } finally {
            database.close();
            database.removeCommandListener(listener);
        }
    }

    @Test
    public void upgradeFromVersionOneKeepsTheDataAndOtherUpgradesRebuild() {
        File file = app.getDatabasePath("intent");
        app.deleteDatabase("intent");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("CREATE TABLE commands (name TEXT PRIMARY KEY NOT NULL, priority FLOAT)");
        v1.execSQL("CREATE TABLE processors (name TEXT PRIMARY KEY NOT NULL, timeout INTEGER, modifytext INTEGER)");
        v1.execSQL("INSERT INTO commands VALUES ('kept', 0.5)");
        v1.execSQL("INSERT INTO processors VALUES ('upper', 4, 1)");
        v1.setVersion(1);
        v1.close();

        CommandDatabase database = new CommandDatabase(app);
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            assertEquals(2, db.getVersion());
            assertEquals("0.5\u0007kept", database.loadCommands(db).get(0).serialize());
            assertEquals("4\u0007upper\u0007true", database.loadProcessors(db).get(0).serialize());
            assertTrue(database.loadShortcuts(db).isEmpty());

            database.onUpgrade(db, 2, 3);
            assertTrue(database.loadCommands(db).isEmpty());
            assertTrue(database.loadProcessors(db).isEmpty());
            assertTrue(database.loadShortcuts(db).isEmpty());
        } finally {
            database.close();
        }
    }
}
