package processors;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.core.CommandDatabase;
import com.zenrotro.intenttask.core.IntentTask;

import java.util.List;

import app.intent.RecordEntry;

/**
 * Picker that loads the saved processors off the main thread and shows their names in a dialog,
 * reporting the choice to the host activity, a Listener.
 */
public class ProcessorPicker extends Fragment implements DialogInterface.OnClickListener {
    public static final String TAG = "processors.ProcessorPicker";

    private AlertDialog dialog;
    private ArrayAdapter<RecordEntry> adapter;

    public interface Listener {
        void onPickerDone(Fragment picker);

        void onProcessorChosen(String processor);
    }

    public ProcessorPicker() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the loading task and adapter survive rotation; only the dialog is rebuilt
        // in onStart. They hold the application context, not the activity.
        setRetainInstance(true);
        Context context = getActivity().getApplicationContext();
        adapter = new ArrayAdapter<>(new ContextThemeWrapper(context, R.style.MyCustomDialog),
                R.layout.row_command_list);
        new LoadTask(context).execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_processor)
                .setAdapter(adapter, this)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Listener) getActivity()).onPickerDone(ProcessorPicker.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((Listener) getActivity()).onPickerDone(ProcessorPicker.this);
                    }
                })
                .create();
        dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Listener listener = (Listener) getActivity();
        listener.onProcessorChosen(adapter.getItem(which).getText());
        listener.onPickerDone(this);
    }

    private class LoadTask extends AsyncTask<Void, Void, List<RecordEntry>> {
        private final Context context;

        LoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<RecordEntry> doInBackground(Void... voids) {
            CommandDatabase db = IntentTask.getInstance(context).getDatabase();
            SQLiteDatabase database;
            try {
                database = db.getReadableDatabase();
            } catch (Exception e) {
                return null;
            }
            try {
                return db.loadProcessors(database);
            } catch (Exception e) {
                return null;
            } finally {
                db.close();
            }
        }

        @Override
        protected void onPostExecute(List<RecordEntry> processors) {
            if (processors == null) {
                Toast.makeText(context, R.string.internal_error, Toast.LENGTH_LONG).show();
            } else {
                adapter.addAll(processors);
            }
        }
    }
}
