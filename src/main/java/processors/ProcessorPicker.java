/*
 * Shows the saved processors in a SavedItemPicker and reports the pick to the host activity. The
 * host activity must implement Listener, because both callbacks cast getActivity() to it. A chosen
 * entry reaches the host only as its text.
 */
package processors;

import android.app.Fragment;
import android.database.sqlite.SQLiteDatabase;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.core.CommandDatabase;

import java.util.List;

import app.intent.RecordEntry;
import dialog.SavedItemPicker;

/**
 * Picks one of the saved processors for the host activity, a Listener.
 */
public class ProcessorPicker extends SavedItemPicker<RecordEntry> {
    public static final String TAG = "processors.ProcessorPicker";

    public interface Listener {
        void onPickerDone(Fragment picker);

        void onProcessorChosen(String processor);
    }

    /**
     * Kept public and empty so the framework can recreate the fragment, for example after a
     * configuration change.
     */
    public ProcessorPicker() {
    }

    @Override
    protected int getTitle() {
        return R.string.select_processor;
    }

    @Override
    protected List<RecordEntry> load(CommandDatabase db, SQLiteDatabase database) {
        return db.loadProcessors(database);
    }

    @Override
    protected void onChosen(RecordEntry item) {
        ((Listener) getActivity()).onProcessorChosen(item.getText());
    }

    /**
     * Passes the picker itself, so the host knows which fragment has finished.
     */
    @Override
    protected void onDone() {
        ((Listener) getActivity()).onPickerDone(this);
    }
}
