/*
 * Reads every command through the shared CommandDatabase and sorts them in place by their natural
 * order. It subscribes DatabaseLoader's listener to command changes, so each reported change
 * reloads the list.
 */
package loaders;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.List;

import app.intent.Command;

/**
 * Loads the stored commands, in the order of {@link Command#compareTo} (by priority).
 */
public class CommandLoader extends DatabaseLoader<Command> {
    public CommandLoader(Context context) {
        super(context);
    }

    @Override
    protected List<Command> load(SQLiteDatabase db) {
        List<Command> list = database.loadCommands(db);
        // Sorts the list that loadCommands returned, in place.
        Collections.sort(list);
        return list;
    }

    @Override
    protected void listen(boolean on) {
        if (on) {
            database.addCommandListener(listener);
        } else {
            database.removeCommandListener(listener);
        }
    }
}
