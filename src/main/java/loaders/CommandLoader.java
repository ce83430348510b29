package loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.zenrotro.intenttask.core.CommandDatabase;
import com.zenrotro.intenttask.core.IntentTask;

import java.util.Collections;
import java.util.List;

import app.intent.Command;

/**
 * Loads the stored commands, in the order of {@link Command#compareTo} (by priority), and loads
 * again whenever the database reports a change to them.
 */
public class CommandLoader extends AsyncTaskLoader<List<Command>> {
    private final CommandDatabase database;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable changed = this::onContentChanged;
    // The database calls listeners on the writing thread; the loader must be told on the main one.
    private final CommandDatabase.DataChangeListener listener = () -> handler.post(changed);
    private List<Command> commands;
    private boolean listening;

    public CommandLoader(Context context) {
        super(context);
        database = IntentTask.getInstance(context.getApplicationContext()).getDatabase();
    }

    @Override
    public List<Command> loadInBackground() {
        List<Command> list;
        SQLiteDatabase db = database.getReadableDatabase();
        try {
            list = database.loadCommands(db);
        } finally {
            database.close();
        }
        Collections.sort(list);
        return list;
    }

    @Override
    public void deliverResult(List<Command> data) {
        if (isReset()) {
            return;
        }
        commands = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (!listening) {
            database.addCommandListener(listener);
            listening = true;
        }
        if (commands != null) {
            deliverResult(commands);
        }
        if (takeContentChanged() || commands == null) {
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
        database.removeCommandListener(listener);
        listening = false;
        handler.removeCallbacks(changed);
        commands = null;
    }
}
