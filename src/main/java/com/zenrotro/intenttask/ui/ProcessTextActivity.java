package com.zenrotro.intenttask.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.intenttask.R;

import java.util.List;

import app.intent.RecordEntry;
import loaders.ProcessorLoader;
import locale.LocaleIntents;

/**
 * Answers PROCESS_TEXT: lets the user pick a processor and sends the text to the host as a plugin
 * query request. When the processor modifies text and the text is editable, it waits up to the
 * processor's timeout for the processed text and returns it to the calling app.
 */
@TargetApi(Build.VERSION_CODES.M)
public class ProcessTextActivity extends Activity implements LoaderManager.LoaderCallbacks<List<RecordEntry>> {
    /**
     * Received through LocalBroadcastManager, so only senders inside this process reach
     * textReceiver.
     */
    private static final String ACTION_PROCESSED_TEXT = "com.zenrotro.intenttask.action.PROCESSED_TEXT";

    private ArrayAdapter<RecordEntry> adapter;
    private AlertDialog dialog;
    /**
     * Created with the activity, so the timeout runs on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * uptimeMillis at which waiting for the processed text ends; 0 while not waiting.
     */
    private long deadline;

    private final BroadcastReceiver textReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives null, which is passed back as it is.
            returnText(intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
        }
    };

    /**
     * Finishing without setResult hands the caller a cancelled result.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Sends the query request with the text, the processor's name (none when null) and the
     * read-only flag, then either waits for the processed text or finishes.
     */
    private void sendWithProcessor(RecordEntry processor) {
        final Intent i = getIntent();
        final CharSequence text = i.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
        final boolean readonly = i.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false);

        // The ACTIVITY extra names QueryProcessTextActivity as the activity behind the query
        // request.
        final Intent queryIntent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", QueryProcessTextActivity.class.getName());
        Bundle b = new Bundle();
        // Null text leaves the TEXT key out rather than storing an empty string.
        if (text != null) {
            b.putString("com.zenrotro.intenttask.extra.TEXT", text.toString());
        }
        if (processor != null) {
            b.putString("com.zenrotro.intenttask.extra.CMD", processor.getText());
        }
        b.putBoolean("com.zenrotro.intenttask.extra.READONLY", readonly);
        LocaleIntents.IntentBundler.attach(queryIntent, b);

        if (processor != null && processor.isModifyText() && !readonly) {
            // Listens before sending, so a quick answer is not missed.
            startWaiting(SystemClock.uptimeMillis() + processor.getTimeout() * 1000L);
            sendBroadcast(queryIntent);
        } else {
            sendBroadcast(queryIntent);
            finish();
        }
    }

    /**
     * Hands the processed text back to the app that asked, and ends.
     */
    private void returnText(String text) {
        Intent result = new Intent();
        result.putExtra(Intent.EXTRA_PROCESS_TEXT, text);
        setResult(RESULT_OK, result);
        finish();
    }

    private void startWaiting(long until) {
        deadline = until;
        LocalBroadcastManager.getInstance(this).registerReceiver(textReceiver,
                new IntentFilter(ACTION_PROCESSED_TEXT));
        // postAtTime counts in uptimeMillis, the clock the deadline uses; a deadline already past
        // runs the timeout at once.
        handler.postAtTime(timeout, deadline);
    }

    @Override
    public void finish() {
        super.finish();
        // The activity shows nothing of its own, so it leaves without an animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is themed through a wrapper while the activity itself stays invisible.
        final Context wrapper = new ContextThemeWrapper(this, R.style.MyCustomDialog);
        adapter = new ArrayAdapter<>(wrapper, R.layout.row_command_list);
        dialog = new AlertDialog.Builder(wrapper)
                .setTitle(R.string.select_processor)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendWithProcessor(adapter.getItem(which));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .create();

        // The deadline is an absolute uptime, so after a recreation the wait ends when it would
        // have ended anyway.
        long until = savedInstanceState == null ? 0 : savedInstanceState.getLong("deadline");
        if (until != 0) {
            // Recreated while waiting: the request was sent already, so only the wait goes on.
            startWaiting(until);
        } else {
            // Processors are loaded only when no request has been sent yet.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("deadline", deadline);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity goes would leak its window.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        handler.removeCallbacks(timeout);
        // Unregistering a receiver that was never registered does nothing with
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(textReceiver);
    }

    @Override
    protected void onPause() {
        // Called before super.onPause so the suppressed transition takes effect.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    public Loader<List<RecordEntry>> onCreateLoader(int id, Bundle args) {
        return new ProcessorLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<RecordEntry>> loader, List<RecordEntry> processors) {
        // A reload after the choice (the processors changed) asks nothing more.
        if (deadline != 0 || isFinishing()) return;
        // No processor: the text goes without one; exactly one is used without asking.
        if (processors.isEmpty()) {
            sendWithProcessor(null);
        } else if (processors.size() == 1) {
            sendWithProcessor(processors.get(0));
        } else {
            // Cleared first so a second load does not list the processors twice.
            adapter.clear();
            adapter.addAll(processors);
            dialog.show();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<RecordEntry>> loader) {
        // The loader's data is no longer valid, so the dialog's rows go too.
        adapter.clear();
    }
}
