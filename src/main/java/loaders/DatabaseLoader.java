/*
 * On start, the loader registers its listener once, hands back any cached items, and forces a
 * background load when there are no items or a change was flagged. Each load opens the readable
 * database, runs the subclass query and closes the database. A change report is posted to the main
 * thread as onContentChanged, which reloads at once while started or flags a reload for the next
 * start. Reset unregisters the listener, drops queued posts and clears the cache.
 */
package loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.zenrotro.intenttask.core.CommandDatabase;
import com.zenrotro.intenttask.core.IntentTask;

import java.util.List;

/**
 * Loads a list from the database and loads again whenever the database reports a change to it.
 */
abstract class DatabaseLoader<T> extends AsyncTaskLoader<List<T>> {
    protected final CommandDatabase database;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in onReset can cancel posts still queued.
     */
    private final Runnable changed = this::onContentChanged;
    // The database calls listeners on the writing thread; the loader must be told on the main one.
    protected final CommandDatabase.DataChangeListener listener = () -> handler.post(changed);
    private List<T> items;
    private boolean listening;

    DatabaseLoader(Context context) {
        super(context);
        database = IntentTask.getInstance(context.getApplicationContext()).getDatabase();
    }

    protected abstract List<T> load(SQLiteDatabase db);

    protected abstract void listen(boolean on);

    @Override
    public List<T> loadInBackground() {
        SQLiteDatabase db = database.getReadableDatabase();
        try {
            return load(db);
        } finally {
            // Runs even when load throws.
            database.close();
        }
    }

    @Override
    public void deliverResult(List<T> data) {
        if (isReset()) {
            return;
        }
        items = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // Stops a restart after a stop from registering the same listener a second time.
        if (!listening) {
            listen(true);
            listening = true;
        }
        if (items != null) {
            deliverResult(items);
        }
        if (takeContentChanged() || items == null) {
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
        listen(false);
        listening = false;
        handler.removeCallbacks(changed);
        items = null;
    }
}
