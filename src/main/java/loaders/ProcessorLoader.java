/*
 * Reads the stored processor entries in the order loadProcessors returns them, without sorting. It
 * hooks DatabaseLoader's listener to processor changes, so those changes trigger a reload.
 */
package loaders;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import app.intent.RecordEntry;

/**
 * Loads the stored processors.
 */
public class ProcessorLoader extends DatabaseLoader<RecordEntry> {
    public ProcessorLoader(Context context) {
        super(context);
    }

    @Override
    protected List<RecordEntry> load(SQLiteDatabase db) {
        return database.loadProcessors(db);
    }

    @Override
    protected void listen(boolean on) {
        if (on) {
            database.addProcessorListener(listener);
        } else {
            database.removeProcessorListener(listener);
        }
    }
}
