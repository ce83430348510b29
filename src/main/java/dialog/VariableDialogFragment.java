/*
 * Fills the SavedItemPicker with every saved command under the select-command title. A tap passes
 * the command's text to the activity's setCommandText, then calls onVariableDialogDismissed, which
 * a cancel also calls. The host activity must implement VariableListener, or the casts throw
 * ClassCastException.
 */
package dialog;

import android.app.Fragment;
import android.database.sqlite.SQLiteDatabase;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.core.CommandDatabase;

import java.util.List;

import app.intent.Command;

/**
 * Picks one of the saved commands; the chosen name goes to the host activity, a VariableListener,
 * as the command filter text.
 */
public class VariableDialogFragment extends SavedItemPicker<Command> {
    public static final String TAG = "dialog.VariableDialogFragment";

    public interface VariableListener {
        void onVariableDialogDismissed(Fragment variableDialog);

        void setCommandText(String command);
    }

    public VariableDialogFragment() {
    }

    @Override
    protected int getTitle() {
        return R.string.select_command;
    }

    @Override
    protected List<Command> load(CommandDatabase db, SQLiteDatabase database) {
        // Not sorted: rows keep the order loadCommands returns, unlike CommandLoader.
        return db.loadCommands(database);
    }

    @Override
    protected void onChosen(Command item) {
        ((VariableListener) getActivity()).setCommandText(item.getText());
    }

    @Override
    protected void onDone() {
        ((VariableListener) getActivity()).onVariableDialogDismissed(this);
    }
}
