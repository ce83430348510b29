package views;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zenrotro.intenttask.R;

import app.intent.Command;

/**
 * List adapter showing each command's name in a row_command_list row.
 */
public class CommandAdapter extends ArrayAdapter<Command> {
    /**
     * The adapter starts empty; commands are added through the ArrayAdapter methods.
     */
    public CommandAdapter(Context context) {
        // The row's root is the TextView, filled with Command.toString(), the name.
        super(context, R.layout.row_command_list);
    }
}
