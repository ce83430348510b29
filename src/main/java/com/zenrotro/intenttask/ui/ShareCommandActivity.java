/*
 * Lets the user pick a command before forwarding shared content as a plugin query broadcast.
 * onCreate builds an empty themed list dialog and starts a CommandLoader. When the list arrives,
 * onLoadFinished skips the dialog for zero or one command; otherwise it fills the adapter and
 * shows the dialog. Choosing a row calls sendWithCommand, which builds the same bundle as
 * ShareActivity plus the chosen command's text, broadcasts it and finishes; cancelling finishes
 * without sending.
 */
package com.zenrotro.intenttask.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;

import com.zenrotro.intenttask.R;

import java.util.ArrayList;
import java.util.List;

import loaders.CommandLoader;
import app.intent.Command;
import locale.LocaleIntents;

/**
 * Lets the user pick a command and broadcasts the shared content as a plugin query request
 */
public class ShareCommandActivity extends Activity implements LoaderManager.LoaderCallbacks<List<Command>> {
    /**
     * Backs the dialog rows. It is filled only when more than one command loads, and cleared when
     * the loader resets.
     */
    private ArrayAdapter<Command> adapter;
    private AlertDialog dialog;

    /**
     * Reads the launching intent the same way as ShareActivity, and a null command leaves the
     * bundle without a command key. The broadcast goes out only when there is a URI, subject or
     * text, but the activity finishes either way.
     */
    private void sendWithCommand(Command command) {
        final Intent i = this.getIntent();
        final String action = i.getAction();
        ArrayList<Uri> listOfUris = new ArrayList<>();
        String subject = null;
        String text = null;
        String mime = null;

        if (Intent.ACTION_SEND.equals(action)) {
            Uri stream =  i.getParcelableExtra(Intent.EXTRA_STREAM);
            subject = i.getStringExtra(Intent.EXTRA_SUBJECT);
            text = i.getStringExtra(Intent.EXTRA_TEXT);
            mime = i.getType();
            if (null != stream) {
                listOfUris.add(stream);
            }
        }
        else if (Intent.ACTION_VIEW.equals(action)){
            listOfUris.add(i.getData());
            mime = i.getType();
        }
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            subject = i.getStringExtra(Intent.EXTRA_SUBJECT);
            text = i.getStringExtra(Intent.EXTRA_TEXT);
            mime = i.getType();
            ArrayList<Uri> streams = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (null != streams) {
                listOfUris.addAll(streams);
            }
        }
        //Do we have something to forward?
        if (listOfUris.size() > 0 || subject != null || text != null) {
            final Intent queryIntent = ShareActivity.createQueryIntent();
            Bundle b = new Bundle();
            if (listOfUris.size() > 0) {
                b.putParcelableArrayList("com.zenrotro.intenttask.extra.URIS", listOfUris);
            }
            if (mime != null) {
                b.putString("com.zenrotro.intenttask.extra.MIME", mime);
            }
            if (subject != null) {
                b.putString("com.zenrotro.intenttask.extra.SUBJECT", subject);
            }
            if (text != null) {
                b.putString("com.zenrotro.intenttask.extra.TEXT", text);
            }
            if (command != null) {
                b.putString("com.zenrotro.intenttask.extra.CMD", command.getText());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Uri referrer = getReferrer();
                if (null != referrer) {
                    b.putParcelable("com.zenrotro.intenttask.extra.SENDER", referrer);
                }
            }
            LocaleIntents.IntentBundler.attach(queryIntent, b);
            sendBroadcast(queryIntent);
        }
        finish();
    }


    @Override
    public void finish()
    {
        super.finish();

        overridePendingTransition(0, 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same themed wrapper serves both the adapter and the dialog, so the rows and the
        // dialog share the custom dialog style.
        final Context wrapper = new ContextThemeWrapper(this, R.style.MyCustomDialog);
        adapter = new ArrayAdapter<Command>(wrapper, R.layout.row_command_list);
        // The dialog is created here but shown only from onLoadFinished. Tapping a row sends; the
        // cancel button and a back-press both finish without sending.
        dialog = new AlertDialog.Builder(wrapper)
                .setTitle(R.string.select_command)
                .setAdapter(adapter, (dialog, which) -> onCommandChosen(dialog,  which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelled(dialog,  which))
                .setOnCancelListener(dialog -> finish())
                .create();
        // Loader id 0 with no arguments. onCreateLoader ignores both and returns a new
        // CommandLoader.
        this.getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing before the activity goes away keeps its window
        // from leaking.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        overridePendingTransition(0, 0);
        super.onPause();
    }

    private void onCancelled(DialogInterface di, int position) {
        finish();
    }

    private void onCommandChosen(DialogInterface di, int position) {
        // The position maps to the adapter row, so it selects the command shown at that row.
        sendWithCommand(adapter.getItem(position));
    }

    @Override
    public Loader<List<Command>> onCreateLoader(int i, Bundle bundle) {
        return new CommandLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<Command>> loader, List<Command> commands) {
        // Example: no commands sends without a command; one command is used at once with no
        // dialog; three commands fill the adapter and show the dialog so the user can choose.
        if (commands.isEmpty()) {
            sendWithCommand(null);
        } else if (commands.size() == 1) {
            sendWithCommand(commands.get(0));
        } else {
            adapter.addAll(commands);
            dialog.show();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Command>> loader) {
        adapter.clear();
    }
}
