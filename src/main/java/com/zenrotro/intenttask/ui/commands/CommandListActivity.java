/*
 * Lists saved commands supplied by CommandLoader. Tapping a row opens it in CommandEditActivity,
 * and the floating button opens that screen empty to add a command. In multi-select action mode,
 * the checked commands can be deleted. Deletion runs in a DeleteCommandsFragment added under its
 * tag; the list is disabled meanwhile, and onDeleteFinished enables it again and removes that
 * fragment. The floating button is hidden while the action mode is open.
 */
package com.zenrotro.intenttask.ui.commands;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenrotro.intenttask.R;

import java.util.ArrayList;
import java.util.List;

import app.intent.Command;

import loaders.CommandLoader;

import views.CommandAdapter;
import views.FabScrollController;

public class CommandListActivity extends Activity implements
        LoaderManager.LoaderCallbacks<List<Command>>, View.OnClickListener,
        DeleteCommandsFragment.DeleteListener, AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener
{
    private ListView listView;
    private CommandAdapter adapter;
    private FabScrollController fabController;

    /**
     * Called by DeleteCommandsFragment when deletion ends, possibly from its onResume after this
     * activity was recreated. That is why the fragment is found by tag rather than through a kept
     * reference.
     */
    @Override
    public void onDeleteFinished()
    {
        listView.setEnabled(true);
    
        final DeleteCommandsFragment frag = (DeleteCommandsFragment)
                getFragmentManager().findFragmentByTag(
                        DeleteCommandsFragment.TAG);
        if (frag != null)
        {
            FragmentTransaction transaction = getFragmentManager().
                    beginTransaction();
            transaction.remove(frag);
            transaction.commit();
        }
    }
    
    /**
     * With automatic notification off, clear and addAll do not redraw on their own, so one
     * explicit notify redraws once. Notification is then switched off again so that later changes
     * stay batched.
     */
    @Override
    public void onLoadFinished(Loader<List<Command>> loader, List<Command> data)
    {
        adapter.clear();
        adapter.addAll(data);
        adapter.notifyDataSetChanged();
        adapter.setNotifyOnChange(false);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_command_list);
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    
        listView = findViewById(R.id.listView);
    
        ImageView fab = findViewById(R.id.fab_add_device);
        // Clips the button's drawing to its view outline.
        fab.setClipToOutline(true);
    
    
        fabController = new FabScrollController(fab, this);
        // The controller gets the list's scroll events, and the action mode callbacks below also
        // hide and show the button through it.
        listView.setOnScrollListener(fabController);
    
        fab.setOnClickListener(this);
    
        adapter = new CommandAdapter(this);
        adapter.setNotifyOnChange(false);
        listView.setAdapter(adapter);
    
        // In modal multiple choice, checking an item opens the action mode handled by
        // choiceModeListener.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setOnItemLongClickListener(this);
        listView.setMultiChoiceModeListener(choiceModeListener);

        listView.setOnItemClickListener(this);

        // Loader id 0; after recreation, initLoader reuses the existing loader instead of making a
        // new one.
        getLoaderManager().initLoader(0, null, this);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Command command = adapter.getItem(position);
        // The "edit_command" key must match the extra CommandEditActivity reads, and its presence
        // switches that screen to edit mode.
        startActivity(new Intent(this, CommandEditActivity.class).putExtra("edit_command", command));
    }
    
    @Override
    public void onLoaderReset(Loader<List<Command>> loader)
    {
        adapter.clear();
        adapter.notifyDataSetChanged();
        adapter.setNotifyOnChange(false);
    }
    
    @Override
    public void onClick(View v)
    {
        // No extra, so CommandEditActivity opens in create mode.
        startActivity(new Intent(this, CommandEditActivity.class));
    }
    
    @Override
    public Loader<List<Command>> onCreateLoader(int id, Bundle args)
    {
        return new CommandLoader(this);
    }

    private AbsListView.MultiChoiceModeListener choiceModeListener = new
            AbsListView.MultiChoiceModeListener()
            {
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                      long id, boolean checked)
                {

                }
        
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu)
                {
                    mode.getMenuInflater().inflate(R.menu.delete_command, menu);
                    fabController.hide();
                    return true;
                }
        
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu)
                {
                    // Returning false means the menu needs no update after onCreateActionMode
                    // inflated it.
                    return false;
                }
        
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item)
                {
                    if (item.getItemId() == R.id.delete_device)
                    {
                        // Blocks taps and new selections until onDeleteFinished enables the list
                        // again.
                        listView.setEnabled(false);
                        ArrayList<Command> commands = new ArrayList<>();
                        SparseBooleanArray checkedPositions = listView
                                .getCheckedItemPositions();
                        // The sparse array can hold positions whose value is false, after a row
                        // was checked and then unchecked, so only true entries are taken. Example:
                        // {2: true, 5: false} collects only the item at position 2.
                        for (int i = 0; i < checkedPositions.size(); i++)
                        {
                            if (checkedPositions.valueAt(i))
                                commands.add(adapter
                                        .getItem(checkedPositions.keyAt(i)));
                        }
                        
                        // Adds the fragment by tag only, with no view; onDeleteFinished later
                        // finds it by the same tag.
                        getFragmentManager()
                                .beginTransaction()
                                .add(DeleteCommandsFragment.newInstance(
                                                commands), DeleteCommandsFragment.TAG)
                                .commit();
                
                        // Ending the mode runs onDestroyActionMode, which brings the floating
                        // button back.
                        mode.finish();
                        return true;
                    }
                    return false;
                }
        
                @Override
                public void onDestroyActionMode(ActionMode mode)
                {
                    fabController.show();
                }
            };
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id)
    {
        // Marks the pressed row checked and consumes the long press, so no click follows.
        listView.setItemChecked(position, true);
        return true;
    }
}
