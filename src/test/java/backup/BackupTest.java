package backup;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.core.CommandDatabase;
import com.zenrotro.intenttask.core.IntentTask;
import com.zenrotro.intenttask.ui.MainActivity;
import com.zenrotro.intenttask.ui.MainActivityTest;
import com.zenrotro.intenttask.ui.SettingsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import app.intent.Command;
import app.intent.RecordEntry;

import static com.zenrotro.intenttask.core.CommandDatabaseTest.clear;
import static com.zenrotro.intenttask.core.CommandDatabaseTest.stored;
import static com.zenrotro.intenttask.ui.commands.CommandsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Export and import of commands and processors, and the backup line format. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri file = Uri.parse("content://documents.example/backup.txt");
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private String content;
    private MainActivity activity;

    @Before
    public void open() {
        clear();
        activity = MainActivityTest.launchQuietly();
        shadowOf(app.getContentResolver()).registerOutputStream(file, written);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(file,
                () -> new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    /** Clicks the settings row, picks the file in the document picker and waits for the toast. */
    private void run(String row, String action, int toast) {
        SettingsTest.click(activity, row);
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(action, pick.getAction());
        assertEquals("text/plain", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportWritesEverythingAndImportReadsItBackIntoAnEmptyDatabase() throws Exception {
        CommandDatabase database = IntentTask.getInstance(app).getDatabase();
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            for (String line : new String[]{"0.25\u0007ls -l", "1.0\u0007it's \"quoted\""}) {
                Command command = new Command();
                command.parseFrom(line, 0);
                database.insertCommand(db, command);
            }
            RecordEntry processor = new RecordEntry();
            processor.parse("30\u0007upper\u0007true", 0);
            database.insertProcessor(db, processor);
        } finally {
            database.close();
        }
        String rows = stored();

        run("export", Intent.ACTION_CREATE_DOCUMENT, R.string.backup_export_ok);
        content = written.toString("UTF-8");
        assertEquals("2\n0.25\u0007ls -l\n1.0\u0007it's \"quoted\"\n1\n30\u0007upper\u0007true\n", content);

        clear();
        run("import", Intent.ACTION_OPEN_DOCUMENT, R.string.backup_import_ok);
        assertEquals(rows, stored());
    }

    @Test
    public void aBrokenFileInsertsNothing() {
        String[] broken = {
                "1\nnot a number\u0007name\n0\n",          // command priority
                "1\n0.5\u0007fine\n1\n3\u0007two fields\n", // processor after a good command
                "1\n0.5\u0007a\u0007b\n0\n",               // command with three fields
                "2\n0.5\u0007only one\n",                  // fewer lines than counted
        };
        for (String text : broken) {
            content = text;
            run("import", Intent.ACTION_OPEN_DOCUMENT, R.string.backup_import_error);
            assertEquals(text, "[]", stored());
        }
    }
}
