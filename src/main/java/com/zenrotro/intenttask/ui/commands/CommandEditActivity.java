/*
 * Creates or edits one command through the SaveFragment declared in its layout, and closes itself
 * after a successful save. If the intent carries an "edit_command" extra, the fragment is
 * prefilled from it and saves update; otherwise saves insert. onSaveResult turns the outcome into
 * either finish or a toast.
 */
package com.zenrotro.intenttask.ui.commands;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.core.CommandDatabase;

import app.intent.Command;

public class CommandEditActivity extends Activity implements SaveFragment.SaveListener
{
    private Command editedCommand;
    private SaveFragment saveFragment;
    
    @Override
    public void onSaveResult(CommandDatabase.SaveResult result, Command command)
    {
        switch (result)
        {
            case SUCCESS:
                finish();
                break;
            // Keeps the screen open, so the user can enter a different name and save again.
            case DUPLICATED_NAME:
                Toast.makeText(this, R.string.name_exist, Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.command_edit_activity);
    
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        // The fragment is inflated by setContentView, so it and its views exist at this point.
        saveFragment = (SaveFragment) getFragmentManager().findFragmentById(R.id.saveFragment);
        
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("edit_command"))
        {
            editedCommand = intent.getParcelableExtra("edit_command");
        }

        // Prefills only on first creation, so field contents restored after recreation are not
        // overwritten.
        if (savedInstanceState == null) {
            if (editedCommand != null)
            {
                // setName also disables the name field, so when editing only the priority can
                // change.
                saveFragment.setName(editedCommand.getText());
                saveFragment.setPriority(editedCommand.getWeight());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.save_command, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.save_device)
        {
            // No command passed in means create, so SaveFragment inserts; an edited command is
            // updated.
            saveFragment.save(!hasEditedCommand());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private boolean hasEditedCommand()
    {
        return editedCommand != null;
    }
}
