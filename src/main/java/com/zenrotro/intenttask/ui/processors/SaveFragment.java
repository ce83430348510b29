/*
 * Holds the processor edit form and saves its contents on a background thread as an insert or an
 * update. The host prefills the form through the setters and calls save with the mode it wants.
 * Save checks the input, copies it into a record and starts a SaveTask, and the result returns
 * through deliverResult to the attached SaveCallback. The instance is retained, so a save can
 * finish while no activity is attached; the result is then kept in pendingResult and handed over
 * in onAttach. The saving flag lets only one task run at a time.
 */
package com.zenrotro.intenttask.ui.processors;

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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.core.CommandDatabase;
import com.zenrotro.intenttask.core.IntentTask;

import java.util.Locale;

import app.intent.RecordEntry;

public class SaveFragment extends Fragment implements CompoundButton
        .OnCheckedChangeListener {

    /**
     * True from the start of a task until its result is delivered; save calls made in between
     * start nothing.
     */
    private boolean saving;

    /**
     * Created once in onCreate and reused, so each save fills in the same record.
     */
    private RecordEntry processor;

    private EditText nameField;
    private EditText timeField;
    private Switch modifySwitch;

    private SaveCallback callback;
    private PendingResult pendingResult;

    private void deliverResult(CommandDatabase.SaveResult result,
                               RecordEntry processor) {
        // The flag is cleared first so that a failed save can be retried.
        saving = false;
        if (callback != null) {
            // deliver the result
            callback.onSaveResult(result, processor);
        } else {
            // save the result until the activity will be attached
            pendingResult = new PendingResult();
            pendingResult.result = result;
            pendingResult.processor = processor;
        }
    }

    public void save(boolean create) {

        // Input is checked in this order: a name is present, then a time is present when the
        // switch is on, then that time parses to a non-negative number. Each failure shows the
        // same message and stops.
        if (nameField.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.invalid_input,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (modifySwitch.isChecked() && timeField.getText().toString().isEmpty
                ()) {
            Toast.makeText(getActivity(), R.string.invalid_input,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        Integer number = null;
        if (modifySwitch.isChecked()) {
            try {
                // For example, 15 passes, -3 fails the sign check, and 12a or a value beyond int
                // range fails parsing.
                number = Integer.parseInt(timeField.getText()
                        .toString());
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), R.string.invalid_input,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            if (number < 0) {
                Toast.makeText(getActivity(), R.string.invalid_input,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Input errors are still reported while a save runs; only starting a second task is
        // blocked.
        if (!saving) {
            saving = true;
            processor.setText(nameField.getText().toString());
            processor.setModifyText(modifySwitch.isChecked());
            if (number != null) {
                processor.setTimeout(number);
            } else {
                // With the switch off the timeout is stored as 0.
                processor.setTimeout(0);
            }

            SaveTask saveTask = new SaveTask(IntentTask
                    .getInstance(getActivity().getApplicationContext()),
                    processor);
            // markInsert must come before execute, because doInBackground reads the flag.
            if (create) {
                saveTask.markInsert();
            }
            saveTask.execute();
        }
    }

    public void setName(String value) {
        nameField.setText(value);
        // The name field is locked once a name is supplied, so an edited record keeps its name.
        nameField.setEnabled(false);
    }

    public interface SaveCallback {
        void onSaveResult(CommandDatabase.SaveResult result, RecordEntry
                processor);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // On API 23 and later this overload runs, and the Activity overload repeats the work only
        // below M, so a pending result is delivered once.
        callback = (SaveCallback) context;
        if (pendingResult != null) {
            callback.onSaveResult(pendingResult.result, pendingResult
                    .processor);
            pendingResult = null;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // The time field is editable only while the switch is on, and it starts disabled in
            // onCreateView.
            timeField.setEnabled(true);
        } else {
            timeField.setEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retention keeps the record, the saving flag and any pending result across activity
        // recreation.
        setRetainInstance(true);
        saving = false;

        processor = new RecordEntry();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.processor_edit_fragment, container, false);

        nameField = v.findViewById(R.id.editTextName);
        timeField = v.findViewById(R.id.editTextTime);
        timeField.setEnabled(false);
        modifySwitch = v.findViewById(R.id.switchModify);
        modifySwitch.setOnCheckedChangeListener(this);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The callback stays null until the next attach, and results that arrive meanwhile are
        // buffered.
        callback = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback = (SaveCallback) activity;
            if (pendingResult != null) {
                callback.onSaveResult(pendingResult.result, pendingResult
                        .processor);
                pendingResult = null;
            }
        }
    }

    public void setModifyChecked(boolean b) {
        modifySwitch.setChecked(b);
    }

    public void setTime(int time) {
        // Locale.US keeps the digits plain ASCII, so save can parse them back with
        // Integer.parseInt.
        timeField.setText(String.format(Locale.US, "%d", time));
    }

    private class PendingResult {
        CommandDatabase.SaveResult result;
        RecordEntry processor;
    }

    private class SaveTask extends AsyncTask<Void, Void, CommandDatabase
            .SaveResult> {

        private CommandDatabase database;
        private RecordEntry processor;
        private boolean insert;

        public SaveTask(IntentTask app, RecordEntry processor) {
            this.database = app.getDatabase();
            this.processor = processor;
            this.insert = false;
        }

        @Override
        protected CommandDatabase.SaveResult doInBackground(Void... params) {
            SQLiteDatabase writableDatabase = database.getWritableDatabase();
            CommandDatabase.SaveResult status;
            try {
                if (insert) {
                    status = database.insertProcessor(writableDatabase, processor);
                } else {
                    status = database.updateProcessor(writableDatabase, processor);
                }
            } finally {
                // The database is closed in finally, so it is released even if the write throws.
                database.close();
            }

            return status;
        }

        @Override
        protected void onPostExecute(CommandDatabase.SaveResult result) {
            // The record is passed on only on success; every other result reports null.
            if (result == CommandDatabase.SaveResult.SUCCESS) {
                deliverResult(result, processor);
            } else {
                deliverResult(result, null);
            }
        }

        public void markInsert() {
            insert = true;
        }
    }
}
