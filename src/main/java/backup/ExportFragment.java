package backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.core.CommandDatabase;
import com.zenrotro.intenttask.core.IntentTask;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.intent.Command;
import app.intent.RecordEntry;

/**
 * Writes every command and processor to the given document.
 * <p>
 * The file is UTF-8 text, one item a line: the number of commands, that many
 * {@link Command#serialize()} lines, then the number of processors and that many
 * {@link RecordEntry#serialize()} lines. {@link ImportFragment} reads it back.
 */
public class ExportFragment extends BackupFragment {
    public static final String TAG = "backup.ExportFragment";

    public static ExportFragment forUri(Uri uri) {
        return withUri(new ExportFragment(), uri);
    }

    /**
     * Suggested name for the create-document picker, e.g. "IntentTask-backup-2024-05-01.txt".
     */
    public static String defaultFileName(Context context) {
        // Locale.US keeps the date in ASCII digits whatever the device language.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Spaces are dropped from the app name to keep the file name in one piece.
        return context.getString(R.string.app_name).replace(" ", "") + "-backup-" + date + ".txt";
    }

    @Override
    protected int message(boolean ok) {
        return ok ? R.string.backup_export_ok : R.string.backup_export_error;
    }

    @Override
    protected boolean run(Context app, Uri uri) {
        CommandDatabase database = IntentTask.getInstance(app).getDatabase();
        List<Command> commands;
        List<RecordEntry> processors;
        // Both lists come from one read handle, and the database is closed before the file is
        // opened, even if a load throws.
        SQLiteDatabase db = database.getReadableDatabase();
        try {
            commands = database.loadCommands(db);
            processors = database.loadProcessors(db);
        } finally {
            database.close();
        }

        // Closing flushes the writer; an exception from close also lands in the catch and turns
        // the result into false.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                app.getContentResolver().openOutputStream(uri), StandardCharsets.UTF_8))) {
            // The counts tell the importer how many lines follow, so a serialized item must hold
            // no newline or the reader loses count.
            writer.write(commands.size() + "\n");
            for (Command command : commands) {
                writer.write(command.serialize() + "\n");
            }
            writer.write(processors.size() + "\n");
            for (RecordEntry processor : processors) {
                writer.write(processor.serialize() + "\n");
            }
            return true;
        } catch (IOException | RuntimeException e) {
            // A missing stream or a revoked grant counts as a failed export.
            return false;
        }
    }
}
