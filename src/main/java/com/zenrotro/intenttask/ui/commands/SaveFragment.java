/*
 * Holds the command form's name and priority fields, and validates their input. It writes a
 * command to the database on a background thread and reports the result to the host SaveListener.
 * One Command object, created in onCreate, is filled from the fields on each save. SaveTask
 * inserts it if markInsert was called, and updates it otherwise. A result that arrives while no
 * activity is attached is stored in pendingResult and delivered on the next attach; the saving
 * flag ignores save requests while a task is running.
 */
package com.zenrotro.intenttask.ui.commands;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.core.CommandDatabase;
import com.zenrotro.intenttask.core.IntentTask;

import app.intent.Command;

import java.util.Locale;

public class SaveFragment extends Fragment
{
    private EditText nameField;
    private EditText priorityField;
    private SaveListener listener;
    /**
     * True from the start of a SaveTask until notifyResult, so a second save in that window does
     * nothing.
     */
    private boolean saving;
    private Command command;

    /**
     * Holds at most one undelivered result, and attach clears it once delivered.
     */
    private PendingResult pendingResult;
    
    public interface SaveListener
    {
        void onSaveResult(CommandDatabase.SaveResult result, Command command);
    }
    
    private class PendingResult
    {
        CommandDatabase.SaveResult result;
        Command command;
    }
    
    /**
     * Reached from onPostExecute on the main thread, so listener and pendingResult are never
     * touched from two threads.
     */
    private void notifyResult(CommandDatabase.SaveResult result, Command
            command)
    {
        saving = false;
        if (listener != null)
        {
            listener.onSaveResult(result, command);
        }
        else
        {
            pendingResult = new PendingResult();
            pendingResult.result = result;
            pendingResult.command = command;
        }
    }
    
    public void save(boolean create)
    {
        // An empty name is rejected before the priority is even parsed.
        if (nameField.getText().toString().isEmpty())
        {
            Toast.makeText(getActivity(), R.string.invalid_input,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        
        try {
            float priority = Float.parseFloat(priorityField.getText().toString());
            // The range is inclusive: "0", "0.5" and "1" pass, while "1.5", "-0.1" or non-numeric
            // text show the invalid-input toast.
            if (priority < 0.0f || priority > 1.0f) {
                Toast.makeText(getActivity(), R.string.invalid_input,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        } catch(NumberFormatException ex) {
            Toast.makeText(getActivity(), R.string.invalid_input,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        
        // A second tap after validation, while a task is running, is silently ignored.
        if (!saving)
        {
            saving = true;
            
            // The same Command instance is reused for every save and handed to the task.
            command.setText(nameField.getText().toString());
            // Parsing cannot fail here, because the same text passed validation above.
            command.setWeight(Float.parseFloat(priorityField.getText().toString()));
            
            SaveTask task = new SaveTask(IntentTask.getInstance(getActivity()
                    .getApplicationContext()), command);
            if (create)
            {
                // Must be set before execute, because doInBackground reads the insert flag.
                task.markInsert();
            }
            task.execute();
        }
    }

    /**
     * Uses the views created in onCreateView, so it works only after this fragment's view exists.
     */
    public void setName(String name)
    {
        nameField.setText(name);
        nameField.setEnabled(false);
        priorityField.requestFocus();
    }
    
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement SaveListener.
        listener = (SaveFragment.SaveListener) context;
        // Delivers a result that finished while no activity was attached, then clears it so it is
        // sent once.
        if (pendingResult != null)
        {
            listener.onSaveResult(pendingResult.result, pendingResult.command);
            pendingResult = null;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retained, so a SaveTask running during recreation reports to this same instance, and
        // command and saving survive.
        setRetainInstance(true);
        this.saving = false;
        this.command = new Command();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Not attached here; the framework adds the view to the container.
        View view = inflater.inflate(R.layout.command_edit_fragment, container, false);
        nameField = view.findViewById(R.id.editTextName);
        priorityField = view.findViewById(R.id.editTextPriority);
        return view;
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // From API 23 on, onAttach(Context) has already set the listener and delivered any pending
        // result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
    
        listener = (SaveFragment.SaveListener) activity;
        if (pendingResult != null)
        {
            listener.onSaveResult(pendingResult.result, pendingResult.command);
            pendingResult = null;
        }
    }
    
    private class SaveTask extends AsyncTask<Void, Void, CommandDatabase.SaveResult>
    {
        private CommandDatabase database;
        private Command command;
        private boolean insert;
    
        public SaveTask(IntentTask application, Command command)
        {
            this.database = application.getDatabase();
            this.command = command;
            this.insert = false;
        }
    
        @Override
        protected CommandDatabase.SaveResult doInBackground(Void... params)
        {
            SQLiteDatabase db = database.getWritableDatabase();
            try
            {
                if (insert)
                    return database.insertCommand(db, command);
                else
                    return database.updateCommand(db, command);
            }
            finally
            {
                // Closes the helper after insert or update returns, or after either one throws.
                database.close();
            }
        }
    
        @Override
        protected void onPostExecute(CommandDatabase.SaveResult result)
        {
            // The command is passed back only on success; every other result passes null.
            if (result == CommandDatabase.SaveResult.SUCCESS)
                notifyResult(result, command);
            else
                notifyResult(result, null);
        }
    
        public void markInsert()
        {
            this.insert = true;
        }
    }

    public void setPriority(float priority)
    {
        // Locale.US keeps '.' as the decimal separator, which Float.parseFloat in save() accepts;
        // %f prints six decimals, so 0.5 becomes "0.500000".
        priorityField.setText(String.format(Locale.US, "%f", priority));
    }
}
