/*
 * Stores named commands, processors and shortcut entries in the SQLite database "intent" (schema
 * version 2) and notifies registered listeners after each change. Callers get a database from
 * getReadableDatabase or getWritableDatabase, which take a reentrant lock. They pass that database
 * into the load, insert, update, delete or save methods and then call close, which releases the
 * lock, so each get needs a matching close on the same thread. Commands and processors are keyed
 * by name: inserts reject a name already present ignoring ASCII case, while updates and deletes
 * match the stored name exactly. The listener sets are guarded by this object's monitor, and
 * callbacks run inside it on the calling thread.
 */
package com.zenrotro.intenttask.core;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import app.intent.Command;
import app.intent.RecordEntry;
import app.intent.ShortcutEntry;

public class CommandDatabase extends SQLiteOpenHelper{

    /**
     * Outcome of a write: DUPLICATED_NAME comes only from the insert methods, and GENERIC_ERROR
     * when SQLite reports no row inserted or updated.
     */
    public enum SaveResult
    {
        SUCCESS,
        DUPLICATED_NAME,
        GENERIC_ERROR
    }


    public interface DataChangeListener
    {
        void onDataChanged();
    }

    /**
     * Held from a getReadableDatabase or getWritableDatabase call until close; being reentrant,
     * one thread may take it several times and must release it as many times.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * One listener set per table; a HashSet keeps a listener added twice only once, so it is told
     * once per change.
     */
    private Set<DataChangeListener> commandListeners = new HashSet<>();
    private Set<DataChangeListener> processorListeners = new HashSet<>();
    private Set<DataChangeListener> shortcutListeners = new HashSet<>();

    CommandDatabase(Context context)
    {
        // Database file "intent" at version 2, so a database still at version 1 is passed to
        // onUpgrade(db, 1, 2).
        super(context, "intent", null, 2);
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. O'Neil
     * becomes O''Neil, and trims whitespace to match the trimmed names stored by the insert
     * methods. A null input throws NullPointerException.
     */
    private String escape(String input)
    {
        return input.replaceAll("'", "''").trim();
    }

    /**
     * Reads every row of commands, mapping name to text and priority to weight; an empty table
     * gives an empty list. Only the cursor is closed, and the database stays open for the caller.
     */
    public List<Command> loadCommands(SQLiteDatabase db)
    {
        List<Command> output = new ArrayList<>();

        Cursor c = db.rawQuery("SELECT * FROM commands", new String[]{});
        while (c.moveToNext())
        {
            Command command = new Command();
            command.setText(c.getString(c.getColumnIndex("name")));
            command.setWeight(c.getFloat(c.getColumnIndex("priority")));
            output.add(command);
        }
        c.close();

        return output;
    }

    /**
     * Same pattern for processors; modifytext is handed over as the stored integer, which the
     * writers in this class set to 1 or 0.
     */
    public List<RecordEntry> loadProcessors(SQLiteDatabase db)
    {
        List<RecordEntry> output = new ArrayList<>();

        Cursor c = db.rawQuery("SELECT * FROM processors", new String[]{});
        while (c.moveToNext())
        {
            RecordEntry proc = new RecordEntry();
            proc.setText(c.getString(c.getColumnIndex("name")));
            proc.setTimeout(c.getInt(c.getColumnIndex("timeout")));
            proc.setModifyTextValue(c.getInt(c.getColumnIndex("modifytext")));
            output.add(proc);
        }
        c.close();

        return output;
    }

    /**
     * Writes only the priority, for the row whose name equals the trimmed, quote-escaped text,
     * case-sensitively. When no row matches, update returns 0 and the result is GENERIC_ERROR,
     * with no listener notified.
     */
    public SaveResult updateCommand(SQLiteDatabase db, Command command)
    {
        ContentValues cv = new ContentValues();
        cv.put("priority", command.getWeight());

        int r = db.update("commands", cv, " name = '" + escape(command.getText()) + "'", null);
        if (r == 0)
            return SaveResult.GENERIC_ERROR;
        synchronized (this)
        {
            for (DataChangeListener l : commandListeners)
                l.onDataChanged();
        }
        return SaveResult.SUCCESS;
    }

    /**
     * Writes timeout and modifytext for the processor whose stored name matches exactly; zero
     * matched rows give GENERIC_ERROR and no notification.
     */
    public SaveResult updateProcessor(SQLiteDatabase db, RecordEntry processor)
    {
        ContentValues cv = new ContentValues();
        cv.put("timeout", processor.getTimeout());
        cv.put("modifytext", processor.isModifyText() ? 1 : 0);

        int r = db.update("processors", cv, " name = '" + escape(processor.getText()) + "'", null);
        if (r == 0)
            return SaveResult.GENERIC_ERROR;
        synchronized (this)
        {
            for (DataChangeListener l : processorListeners)
                l.onDataChanged();
        }
        return SaveResult.SUCCESS;
    }

    /**
     * Null listeners are ignored; adding runs under the same monitor as the notification loops.
     */
    public void addCommandListener(DataChangeListener listener)
    {
        synchronized (this)
        {
            if (listener != null)
                commandListeners.add(listener);
        }
    }

    public void addProcessorListener(DataChangeListener listener)
    {
        synchronized (this)
        {
            if (listener != null)
                processorListeners.add(listener);
        }
    }

    public void removeCommandListener(DataChangeListener listener)
    {
        synchronized (this)
        {
            if (listener != null)
                commandListeners.remove(listener);
        }
    }

    public void removeProcessorListener(DataChangeListener listener)
    {
        synchronized (this)
        {
            if (listener != null)
                processorListeners.remove(listener);
        }
    }

    /**
     * Closes the helper, then releases one hold of the lock taken by a get call, even when
     * super.close throws.
     */
    @Override
    public void close()
    {
        try
        {
            super.close();
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Replaces the whole shortcuts table: all rows are deleted first, then one row per
     * ShortcutInfo is inserted. The ContentValues is reused, which works because all three keys
     * are overwritten on each pass.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public SaveResult saveShortcuts(Context context, SQLiteDatabase db, List<ShortcutInfo> list)
    {
        ContentValues cv = new ContentValues();
        db.delete("shortcuts", null, null);
        for (ShortcutInfo si : list)
        {
            cv.put("package", si.getPackage());
            // The label falls back from long label to short label to the platform "untitled"
            // string, so this loop never stores a null label.
            CharSequence label = si.getLongLabel();
            if (label == null)
                label = si.getShortLabel();
            if (label == null)
                label = context.getString(android.R.string.untitled);
            cv.put("label", label.toString());
            cv.put("id", si.getId());

            db.insert("shortcuts", null, cv);
        }

        // Shortcut listeners are notified even when the list was empty and the table was only
        // cleared.
        synchronized (this)
        {
            for (DataChangeListener l : shortcutListeners)
                l.onDataChanged();
        }
        return SaveResult.SUCCESS;
    }

    /**
     * Takes the lock before opening so the caller holds it until close; if opening throws, the
     * hold is released here and the exception rethrown, so a failed open leaves no hold.
     */
    @Override
    public SQLiteDatabase getReadableDatabase()
    {
        lock.lock();
        try
        {
            return super.getReadableDatabase();
        }
        catch (Exception e)
        {
            lock.unlock();
            throw e;
        }
    }

    /**
     * Same locking as getReadableDatabase: the hold lasts until close, or is dropped at once if
     * opening throws.
     */
    @Override
    public SQLiteDatabase getWritableDatabase()
    {
        lock.lock();
        try
        {
            return super.getWritableDatabase();
        }
        catch (Exception e)
        {
            lock.unlock();
            throw e;
        }
    }

    /**
     * Builds all three tables for a fresh database. Commands and processors use name as the
     * primary key, while shortcuts use an autoincrement key, so the same package and id pair may
     * appear in more than one row.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE commands ( " +
                "name TEXT PRIMARY KEY NOT NULL, " +
                "priority FLOAT" +
                ")");

        db.execSQL("CREATE TABLE processors ( " +
                "name TEXT PRIMARY KEY NOT NULL, " +
                "timeout INTEGER, " +
                "modifytext INTEGER" +
                ")");

        db.execSQL(
            "CREATE TABLE shortcuts ( " +
            "key INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "package TEXT, " +
            "label TEXT, " +
            "id TEXT" +
            ")"
        );
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion)
    {
        // Going from 1 to 2 only adds the shortcuts table and keeps existing commands and
        // processors; any other version pair drops every table and recreates it, losing the stored
        // rows.
        if (oldVersion == 1 && newVersion == 2)
        {
            db.execSQL(
            "CREATE TABLE shortcuts ( " +
                    "key INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "package TEXT, " +
                    "label TEXT, " +
                    "id TEXT" +
                    ")"
            );
        }
        else {
            db.execSQL("DROP TABLE IF EXISTS commands");
            db.execSQL("DROP TABLE IF EXISTS processors");
            db.execSQL("DROP TABLE IF EXISTS shortcuts");
            onCreate(db);
        }
    }

    /**
     * The name is trimmed both for the lookup and for storage, so " Foo " is checked and stored as
     * "Foo".
     */
    public SaveResult insertCommand(SQLiteDatabase db, Command command)
    {
        ContentValues cv = new ContentValues();

        // NOCASE ignores ASCII case, so "Foo" and "foo" count as duplicates.
        Cursor c = db.rawQuery("SELECT name FROM commands WHERE name = ? COLLATE NOCASE",
                new String[]{command.getText().trim()});
        if (c.getCount() != 0)
        {
            c.close();
            return SaveResult.DUPLICATED_NAME;
        }
        c.close();

        cv.put("name", command.getText().trim());
        cv.put("priority", command.getWeight());

        // insert returns the new row id, or -1 when SQLite rejects the row; only a stored row
        // notifies listeners.
        long r = db.insert("commands", null, cv);
        if (r == -1L)
            return SaveResult.GENERIC_ERROR;
        synchronized (this)
        {
            for (DataChangeListener l : commandListeners)
                l.onDataChanged();
        }
        return SaveResult.SUCCESS;
    }

    /**
     * Same duplicate check and trimming as insertCommand, applied to the processors table.
     */
    public SaveResult insertProcessor(SQLiteDatabase db, RecordEntry processor)
    {
        ContentValues cv = new ContentValues();

        Cursor c = db.rawQuery("SELECT name FROM processors WHERE name = ? COLLATE NOCASE",
                new String[]{processor.getText().trim()});
        if (c.getCount() != 0)
        {
            c.close();
            return SaveResult.DUPLICATED_NAME;
        }
        c.close();

        cv.put("name", processor.getText().trim());
        cv.put("timeout", processor.getTimeout());
        cv.put("modifytext", processor.isModifyText() ? 1 : 0);

        long r = db.insert("processors", null, cv);
        if (r == -1L)
            return SaveResult.GENERIC_ERROR;
        synchronized (this)
        {
            for (DataChangeListener l : processorListeners)
                l.onDataChanged();
        }
        return SaveResult.SUCCESS;
    }

    /**
     * Deletes each listed command by exact trimmed name; names with no row are passed over without
     * error. A null list returns without notifying, while an empty list still notifies the command
     * listeners.
     */
    public void deleteCommands(SQLiteDatabase db, List<Command> items)
    {
        if (items == null)
            return;

        for (Command it : items)
            db.delete("commands", " name = '" +
                    escape(it.getText()) + "'", null);
        synchronized (this)
        {
            for (DataChangeListener l : commandListeners)
                l.onDataChanged();
        }
    }

    /**
     * Same rules as deleteCommands, for processors and their listeners.
     */
    public void deleteProcessors(SQLiteDatabase db, List<RecordEntry> items)
    {
        if (items == null)
            return;

        for (RecordEntry it : items)
            db.delete("processors", " name = '" +
                    escape(it.getText()) + "'", null);
        synchronized (this)
        {
            for (DataChangeListener l : processorListeners)
                l.onDataChanged();
        }
    }

    /**
     * Deletes rows matching both package and id, passed as bound arguments; every row holding that
     * pair is removed.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void deleteShortcuts(SQLiteDatabase db, List<ShortcutInfo> items)
    {
        if (items == null)
            return;

        for (ShortcutInfo it : items)
            db.delete("shortcuts", " package = ? AND id = ?",
                new String[]{it.getPackage(), it.getId()});
        synchronized (this)
        {
            for (DataChangeListener l : shortcutListeners)
                l.onDataChanged();
        }
    }

    /**
     * Maps package to title, label to summary and id to subtitle of each ShortcutEntry; the key
     * column is not read.
     */
    public List<ShortcutEntry> loadShortcuts(SQLiteDatabase db)
    {
        List<ShortcutEntry> list = new ArrayList<>();

        Cursor c = db.rawQuery("SELECT * FROM shortcuts", new String[0]);
        while (c.moveToNext())
        {
            ShortcutEntry entry = new ShortcutEntry();
            entry.setTitle(c.getString(c.getColumnIndex("package")));
            entry.setSummary(c.getString(c.getColumnIndex("label")));
            entry.setSubtitle(c.getString(c.getColumnIndex("id")));
            list.add(entry);
        }
        c.close();

        return list;
    }
}
