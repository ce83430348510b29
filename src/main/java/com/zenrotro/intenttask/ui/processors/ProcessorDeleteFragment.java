/*
 * Deletes a list of processor records on a background thread, shows a delayed progress dialog
 * while the work runs, and tells the host activity through DeleteCallback when it is done. The
 * host adds the fragment with the records in its arguments, and onCreate starts the task at once.
 * The instance is retained, so the task keeps running across a configuration change and its result
 * reaches whichever activity is attached afterwards. If the work ends while no activity is
 * resumed, the finished flag holds the callback until the next onResume.
 */
package com.zenrotro.intenttask.ui.processors;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.core.CommandDatabase;
import com.zenrotro.intenttask.core.IntentTask;

import java.util.ArrayList;
import java.util.List;

import app.intent.RecordEntry;

public class ProcessorDeleteFragment extends Fragment {

    public static final String TAG =
            "com.zenrotro.intenttask.ui.processors.ProcessorDeleteFragment";

    private DeleteCallback listener;
    /**
     * The handler is bound to the main looper, so the delayed show runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private ProgressDialog progressDialog;
    /**
     * One shared runnable instance lets onPostExecute cancel the same pending post.
     */
    private ShowProgressRunnable showProgressTask = new
            ShowProgressRunnable();

    private ArrayList<RecordEntry> processors;
    /**
     * Set when the task ends while the fragment is not resumed, so that onResume delivers the
     * callback.
     */
    private boolean finished;

    public ProcessorDeleteFragment() {
    }

    private ProgressDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(getActivity(), 0);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.wait_msg));
        dialog.setCancelable(false);

        return dialog;
    }

    public static ProcessorDeleteFragment newInstance(ArrayList<RecordEntry>
                                                                  processors) {
        ProcessorDeleteFragment fragment = new ProcessorDeleteFragment();
        Bundle args = new Bundle();
        // The list travels in the arguments bundle under processor_list, and onCreate reads it
        // back.
        args.putParcelableArrayList("processor_list", processors);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * On API 23 and later the platform calls this overload, while the Activity overload below
     * covers older versions.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (DeleteCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement DeleteCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this instance, its task and its flag across activity recreation, so
        // onCreate, and with it the deletion, runs once.
        setRetainInstance(true);

        if (getArguments() != null) {
            processors = getArguments().getParcelableArrayList
                    ("processor_list");
        }

        DeleteTask deleteTask = new DeleteTask(processors,
                IntentTask.getInstance(getActivity().getApplicationContext())
                .getDatabase());
        deleteTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fresh dialog is made on each start because onStop drops the old one along with the
        // stopping window.
        progressDialog = createProgressDialog();
        // The dialog appears only if the work takes longer than 400 ms; a faster task removes the
        // post first, so no dialog is shown.
        handler.postDelayed(showProgressTask, 400);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (finished) {
            listener.onDeleted();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The dialog is dismissed here so it does not outlive the window; this also runs when the
        // host removes the fragment after onDeleted.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On M and later the Context overload has already set the listener, so the cast is
        // repeated only on older releases, where that overload is not called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                listener = (DeleteCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement DeleteCallback");
            }
        }
    }

    public interface DeleteCallback {
        void onDeleted();
    }

    private class ShowProgressRunnable implements Runnable {
        @Override
        public void run() {
            // The field is null after onStop, so a post that fires late shows nothing.
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    }

    private class DeleteTask extends AsyncTask<Void, Void, Void> {

        private List<RecordEntry> processors;
        private CommandDatabase database;

        public DeleteTask(List<RecordEntry> processors,
                          CommandDatabase database) {
            this.processors = processors;
            this.database = database;
        }

        @Override
        protected Void doInBackground(Void... params) {
            SQLiteDatabase writableDatabase = database.getWritableDatabase();
            try {
                // The database is closed in finally whether or not the deletion throws.
                database.deleteProcessors(writableDatabase, processors);
            } finally {
                database.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // With no resumed activity, the listener is told in onResume.
            if (isResumed()) {
                listener.onDeleted();
            } else {
                finished = true;
            }
            // This cancels a show that is still pending; a dialog already visible is left for
            // onStop to dismiss.
            handler.removeCallbacks(showProgressTask);
        }
    }
}
