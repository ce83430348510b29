/*
 * Shows saved rows in a list dialog. onCreate makes the adapter once and starts a background task
 * that fills it. Each onStart builds and shows a new dialog over that same adapter, and onStop
 * dismisses it. A tap on a row calls onChosen with that row's item and then onDone. The cancel
 * button and a back-press cancel call only onDone. Subclasses supply the title, the query and both
 * callbacks.
 */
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

/**
 * Picker that loads saved rows off the main thread and shows their names in a dialog; the
 * subclass reports the choice, and the dismissal, to the host activity.
 */
public abstract class SavedItemPicker<T> extends Fragment implements DialogInterface.OnClickListener {
    private AlertDialog dialog;
    private ArrayAdapter<T> adapter;

    protected abstract int getTitle();

    /**
     * Runs on the background thread. Returning null or throwing makes the picker show the
     * internal-error toast instead of rows.
     */
    protected abstract List<T> load(CommandDatabase db, SQLiteDatabase database);

    protected abstract void onChosen(T item);

    protected abstract void onDone();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the loading task and adapter survive rotation; only the dialog is rebuilt
        // in onStart. They hold the application context, not the activity.
        setRetainInstance(true);
        Context context = getActivity().getApplicationContext();
        // The adapter starts empty, so the dialog can appear before loading finishes and gain its
        // rows later through addAll.
        adapter = new ArrayAdapter<>(new ContextThemeWrapper(context, R.style.MyCustomDialog),
                R.layout.row_command_list);
        new LoadTask(context).execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Built from the current activity rather than the stored application context, because a
        // dialog window needs an activity; a new one is made after every rotation.
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getTitle())
                .setAdapter(adapter, this)
                .setNegativeButton(android.R.string.cancel, (d, which) -> onDone())
                .setOnCancelListener(d -> onDone())
                .create();
        dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared so the retained fragment does not keep a dialog that belongs to the stopped
        // activity.
        dialog = null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the row position, and rows follow the order of the list that load returned.
        onChosen(adapter.getItem(which));
        onDone();
    }

    private class LoadTask extends AsyncTask<Void, Void, List<T>> {
        private final Context context;

        LoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<T> doInBackground(Void... voids) {
            CommandDatabase db = IntentTask.getInstance(context).getDatabase();
            SQLiteDatabase database;
            try {
                // If opening fails, this returns before the second try, so close runs only on a
                // database that opened.
                database = db.getReadableDatabase();
            } catch (Exception e) {
                return null;
            }
            try {
                return load(db, database);
            } catch (Exception e) {
                return null;
            } finally {
                // Runs whether load returned or threw.
                db.close();
            }
        }

        @Override
        protected void onPostExecute(List<T> items) {
            // Null stands for either failure above. An empty list adds nothing and leaves an empty
            // dialog with no message.
            if (items == null) {
                Toast.makeText(context, R.string.internal_error, Toast.LENGTH_LONG).show();
            } else {
                adapter.addAll(items);
            }
        }
    }
}
