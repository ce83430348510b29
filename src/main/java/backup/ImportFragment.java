package backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.core.CommandDatabase;
import com.zenrotro.intenttask.core.IntentTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.intent.Command;
import app.intent.RecordEntry;

/**
 * Reads a file written by {@link ExportFragment} and inserts its commands and processors; names
 * that already exist are skipped. The whole file is parsed before anything is written, so a broken
 * file inserts nothing.
 */
public class ImportFragment extends BackupFragment {
    public static final String TAG = "backup.ImportFragment";

    public static ImportFragment forUri(Uri uri) {
        return withUri(new ImportFragment(), uri);
    }

    @Override
    protected int message(boolean ok) {
        return ok ? R.string.backup_import_ok : R.string.backup_import_error;
    }

    /**
     * Reads a count line; a missing line or one that is no number throws.
     */
    private static int readCount(BufferedReader reader) throws IOException {
        // Trim allows spaces around the number; a NumberFormatException is an
        // IllegalArgumentException and ends up in run's catch.
        return Integer.parseInt(readLine(reader).trim());
    }

    private static String readLine(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        if (line == null) {
            // Thrown as IllegalArgumentException so run treats a short file like any parse error.
            throw new IllegalArgumentException("Truncated file");
        }
        return line;
    }

    @Override
    protected boolean run(Context app, Uri uri) {
        List<Command> commands = new ArrayList<>();
        List<RecordEntry> processors = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                app.getContentResolver().openInputStream(uri), StandardCharsets.UTF_8))) {
            // A count of zero or below reads no items; lines after the last processor are ignored.
            int count = readCount(reader);
            for (int i = 0; i < count; i++) {
                Command command = new Command();
                command.parseFrom(readLine(reader), i);
                commands.add(command);
            }
            count = readCount(reader);
            for (int i = 0; i < count; i++) {
                RecordEntry processor = new RecordEntry();
                processor.parse(readLine(reader), i);
                processors.add(processor);
            }
        } catch (IOException | RuntimeException e) {
            // Unreadable or malformed (parse errors are IllegalArgumentException): nothing is
            // inserted.
            return false;
        }

        // Nothing reaches the database until both sections have parsed.
        boolean ok = true;
        CommandDatabase database = IntentTask.getInstance(app).getDatabase();
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            // DUPLICATED_NAME means the name exists already, and the item is skipped.
            for (Command command : commands) {
                // A failed insert does not stop the rest; earlier inserts stay, and only the
                // result turns false.
                if (database.insertCommand(db, command) == CommandDatabase.SaveResult.GENERIC_ERROR) {
                    ok = false;
                }
            }
            for (RecordEntry processor : processors) {
                if (database.insertProcessor(db, processor) == CommandDatabase.SaveResult.GENERIC_ERROR) {
                    ok = false;
                }
            }
        } finally {
            // Closed even when an insert throws.
            database.close();
        }
        return ok;
    }
}
