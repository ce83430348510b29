package dialog;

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

import app.intent.Command;

/**
 * Picker that loads the saved commands off the main thread and shows their names in a dialog;
 * the chosen name goes to the host activity, a VariableListener, as the command filter text.
 */
public class VariableDialogFragment extends Fragment implements DialogInterface.OnClickListener {
    public static final String TAG = "dialog.VariableDialogFragment";

    private AlertDialog dialog;
    private ArrayAdapter<Command> adapter;

    public interface VariableListener {
        void onVariableDialogDismissed(Fragment variableDialog);

        void setCommandText(String command);
    }

    public VariableDialogFragment() {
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
                .setTitle(R.string.select_command)
                .setAdapter(adapter, this)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((VariableListener) getActivity()).onVariableDialogDismissed(VariableDialogFragment.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((VariableListener) getActivity()).onVariableDialogDismissed(VariableDialogFragment.this);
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
        VariableListener listener = (VariableListener) getActivity();
        listener.setCommandText(adapter.getItem(which).getText());
        listener.onVariableDialogDismissed(this);
    }

    private class LoadTask extends AsyncTask<Void, Void, List<Command>> {
        private final Context context;

        LoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<Command> doInBackground(Void... voids) {
            CommandDatabase db = IntentTask.getInstance(context).getDatabase();
            SQLiteDatabase database;
            try {
                database = db.getReadableDatabase();
            } catch (Exception e) {
                return null;
            }
            try {
                return db.loadCommands(database);
            } catch (Exception e) {
                return null;
            } finally {
                db.close();
            }
        }

        @Override
        protected void onPostExecute(List<Command> commands) {
            if (commands == null) {
                Toast.makeText(context, R.string.internal_error, Toast.LENGTH_LONG).show();
            } else {
                adapter.addAll(commands);
            }
        }
    }
}
