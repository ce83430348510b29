package backup;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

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
 * Retained headless fragment that writes every command and processor to the given document in the
 * background, shows a toast with the outcome and removes itself.
 * <p>
 * The file is UTF-8 text, one item a line: the number of commands, that many
 * {@link Command#serialize()} lines, then the number of processors and that many
 * {@link RecordEntry#serialize()} lines. {@link ImportFragment} reads it back.
 */
public class ExportFragment extends Fragment {
    public static final String TAG = "backup.ExportFragment";
    private static final String ARG_URI = "uri";

    public static ExportFragment forUri(Uri uri) {
        ExportFragment fragment = new ExportFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Suggested name for the create-document picker, e.g. "IntentTask-backup-2024-05-01.txt".
     */
    public static String defaultFileName(Context context) {
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return context.getString(R.string.app_name).replace(" ", "") + "-backup-" + date + ".txt";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the task started here runs once across activity recreation.
        setRetainInstance(true);
        Context app = getActivity().getApplicationContext();
        Uri uri = getArguments().getParcelable(ARG_URI);
        new ExportTask(app, uri).execute();
    }

    private void finished(Context app, boolean ok) {
        Toast.makeText(app, ok ? R.string.backup_export_ok : R.string.backup_export_error,
                Toast.LENGTH_SHORT).show();
        if (isAdded()) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    private class ExportTask extends AsyncTask<Void, Void, Boolean> {
        private final Context app;
        private final Uri uri;

        ExportTask(Context app, Uri uri) {
            this.app = app;
            this.uri = uri;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CommandDatabase database = IntentTask.getInstance(app).getDatabase();
            List<Command> commands;
            List<RecordEntry> processors;
            SQLiteDatabase db = database.getReadableDatabase();
            try {
                commands = database.loadCommands(db);
                processors = database.loadProcessors(db);
            } finally {
                database.close();
            }

            ContentResolver resolver = app.getContentResolver();
            try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                    resolver.openOutputStream(uri), StandardCharsets.UTF_8))) {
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

        @Override
        protected void onPostExecute(Boolean ok) {
            finished(app, ok);
        }
    }
}
