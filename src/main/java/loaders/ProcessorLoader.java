package loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.zenrotro.intenttask.core.CommandDatabase;
import com.zenrotro.intenttask.core.IntentTask;

import java.util.List;

import app.intent.RecordEntry;

/**
 * Loads the stored processors and loads again whenever the database reports a change to them.
 */
public class ProcessorLoader extends AsyncTaskLoader<List<RecordEntry>> {
    private final CommandDatabase database;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable changed = this::onContentChanged;
    // The database calls listeners on the writing thread; the loader must be told on the main one.
    private final CommandDatabase.DataChangeListener listener = () -> handler.post(changed);
    private List<RecordEntry> processors;
    private boolean listening;

    public ProcessorLoader(Context context) {
        super(context);
        database = IntentTask.getInstance(context.getApplicationContext()).getDatabase();
    }

    @Override
    public List<RecordEntry> loadInBackground() {
        SQLiteDatabase db = database.getReadableDatabase();
        try {
            return database.loadProcessors(db);
        } finally {
            database.close();
        }
    }

    @Override
    public void deliverResult(List<RecordEntry> data) {
        if (isReset()) {
            return;
        }
        processors = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (!listening) {
            database.addProcessorListener(listener);
            listening = true;
        }
        if (processors != null) {
            deliverResult(processors);
        }
        if (takeContentChanged() || processors == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        database.removeProcessorListener(listener);
        listening = false;
        handler.removeCallbacks(changed);
        processors = null;
    }
}
