/*
 * Screen for creating or editing one processor record, with the form and the database write
 * handled by a SaveFragment found in its layout. When started with an edit_processor extra it
 * prefills the form and saves as an update; otherwise it saves a new record. The save result comes
 * back through onSaveResult.
 */
package com.zenrotro.intenttask.ui.processors;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.core.CommandDatabase;

import app.intent.RecordEntry;

public class ProcessorEditActivity extends Activity
        implements SaveFragment.SaveCallback {

    private SaveFragment saveFragment;

    private RecordEntry processor;

    @Override
    public void onSaveResult(CommandDatabase.SaveResult result,
                             RecordEntry processor) {

        // Only success closes the screen; a duplicate name or any other result keeps the form open
        // with a short message so the user can correct the input.
        switch (result) {
            case SUCCESS:
                finish();
                break;
            case DUPLICATED_NAME:
                Toast.makeText(this, R.string.name_exist,
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(this, R.string.internal_error,
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.processor_edit_activity);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        saveFragment = (SaveFragment) getFragmentManager().findFragmentById
                (R.id.saveFragment);

        Intent intent = getIntent();
        // The extra is read on every creation, so hasProcessor still gives the right answer after
        // recreation.
        if (intent != null && intent.hasExtra("edit_processor")) {
            processor = intent.getParcelableExtra
                    ("edit_processor");

        }

        // Prefilling happens only on first creation, so field contents restored after recreation
        // stay as the user left them.
        if (savedInstanceState == null && processor != null) {
            saveFragment.setName(processor.getText());
            saveFragment.setModifyChecked(processor.isModifyText());
            saveFragment.setTime(processor.getTimeout());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_command, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.save_device) {
            return super.onOptionsItemSelected(item);
        }

        // With no processor extra the save is an insert, and with one it is an update.
        saveFragment.save(!hasProcessor());
        return true;
    }

    private boolean hasProcessor() {
        return processor != null;
    }
}
