package adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zenrotro.intenttask.R;

import app.intent.RecordEntry;

/**
 * List adapter showing each processor's name in a row_command_list row.
 */
public class ProcessorAdapter extends ArrayAdapter<RecordEntry> {
    /**
     * No list is given; rows come later through add or addAll.
     */
    public ProcessorAdapter(Context context) {
        // The row's root is the TextView, filled with RecordEntry.toString(), the name.
        super(context, R.layout.row_command_list);
    }
}
