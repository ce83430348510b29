/*
 * Deletes a list of commands on a background thread and tells the host activity when it is done,
 * without any layout of its own. The commands arrive as a parcelable list in the arguments.
 * Because the fragment is retained, onCreate starts DeleteTask only once. The progress dialog
 * appears only if the task is still running 400 ms after onStart. If the task ends while the
 * fragment is not resumed, the finished flag holds the callback until onResume.
 */
package com.zenrotro.intenttask.ui.commands;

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

import app.intent.Command;

import java.util.ArrayList;
import java.util.List;

public class DeleteCommandsFragment extends Fragment
{
    public static final String TAG = "com.zenrotro.intenttask.ui.commands.DeleteCommandsFragment";
    private DeleteListener listener;
    private ArrayList<Command> commands;
    private ProgressDialog progressDialog;
    /**
     * Bound to the main looper, so the delayed show of the progress dialog runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ShowProgressRunnable showProgressRunnable = new ShowProgressRunnable();
    /**
     * Set when the task ends while the fragment is not resumed; onResume then delivers the
     * callback.
     */
    private boolean finished;
    
    private class DeleteTask extends AsyncTask<Void, Void, Void>
    {
        private List<Command> commands;
        private CommandDatabase database;
        
        public DeleteTask(List<Command> commands, CommandDatabase database)
        {
            this.commands = commands;
            this.database = database;
        }
        
        @Override
        protected Void doInBackground(Void... params)
        {

            SQLiteDatabase db = database.getWritableDatabase();
            try
            {
                // The finally block closes the helper whether deletion returns normally or throws.
                database.deleteCommands(db, commands);
            }
            finally
            {
                database.close();
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void v)
        {
            // Runs on the main thread; if no activity is resumed when deletion finishes, it is
            // told in onResume.
            if (isResumed())
                listener.onDeleteFinished();
            else
                finished = true;
            // Cancels the pending show, so deletions that finish within 400 ms never flash the
            // dialog. A dialog already shown is dismissed in onStop when the host removes this
            // fragment.
            handler.removeCallbacks(showProgressRunnable);
        }
    } 
    
    private ProgressDialog createProgressDialog()
    {
        // Theme 0 uses the activity's default dialog theme.
        ProgressDialog dialog = new ProgressDialog(getActivity(), 0);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.wait_msg));
        dialog.setCancelable(false);
        return dialog;
    }
    
    public interface DeleteListener
    {
        void onDeleteFinished();
    }
    
    public static DeleteCommandsFragment newInstance(ArrayList<Command>
                                                       commands)
    {
        DeleteCommandsFragment fragment = new DeleteCommandsFragment();
        Bundle arguments = new Bundle();
        // The "command_list" key must match the key onCreate reads.
        arguments.putParcelableArrayList("command_list", commands);
        fragment.setArguments(arguments);
        return fragment;
    }
    
    @Override
    public void onAttach(Context context)
    {
        // This overload runs on API 23 and later; the Activity overload covers older releases and
        // returns early from API 23 on, so the listener is set once.
        super.onAttach(context);
        try
        {
            listener = (DeleteListener) context;
        } catch (ClassCastException e)
        {
            // Fails attach at once, with a message naming the host, rather than failing later when
            // the callback fires.
            throw new ClassCastException(context.toString()
                    + " must implement DeleteListener");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retained across recreation, so the deletion is not started twice; each new activity
        // becomes the listener in onAttach.
        setRetainInstance(true);
        // Without arguments, commands stays null and is handed to DeleteTask as is.
        if (getArguments() != null)
        {
            commands = getArguments().getParcelableArrayList("command_list");
        }
        DeleteTask task = new DeleteTask(commands, IntentTask.getInstance(getActivity()
                .getApplicationContext()).getDatabase());
        task.execute();
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        // A new dialog on each start, because onStop dismisses and drops the previous one, which
        // was bound to the old activity.
        progressDialog = createProgressDialog();
        // show the progress dialog only if deleting takes a while
        handler.postDelayed(showProgressRunnable, 400);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Delivers a completion that happened while the fragment was stopped or detached.
        if (finished)
            listener.onDeleteFinished();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        // From API 23 on, onAttach(Context) has already set the listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
        
        try
        {
            listener = (DeleteListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement DeleteListener");
        }
    }
    
    private class ShowProgressRunnable implements Runnable
    {
        @Override
        public void run()
        {
            // Guards against the runnable firing after onStop set the dialog to null.
            if (progressDialog != null)
            {
                progressDialog.show();
            }
        }
    }
}
