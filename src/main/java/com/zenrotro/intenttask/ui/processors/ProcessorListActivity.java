/*
 * Lists processor records supplied by a loader and lets the user open one for editing, add one
 * with the floating button, or select several and delete them. Selection uses the list's modal
 * multi-choice mode. Choosing delete gathers the checked records into a ProcessorDeleteFragment,
 * which runs the deletion and then calls onDeleted, where the list is re-enabled and the fragment
 * removed. The floating button is hidden while the selection action mode is open and otherwise
 * follows scrolling through FabScrollController.
 */
package com.zenrotro.intenttask.ui.processors;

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

import adapters.ProcessorAdapter;

import app.intent.RecordEntry;

import views.FabScrollController;

import loaders.ProcessorLoader;

public class ProcessorListActivity extends Activity implements LoaderManager
        .LoaderCallbacks<List<RecordEntry>>, View.OnClickListener,
        ProcessorDeleteFragment.DeleteCallback, AdapterView
                .OnItemLongClickListener, AdapterView.OnItemClickListener {

    private ProcessorAdapter adapter;

    private ListView listView;

    private FabScrollController fabHelper;

    /**
     * Drives the action mode that modal multi-choice selection opens.
     */
    private AbsListView.MultiChoiceModeListener choiceListener = new
            AbsListView.MultiChoiceModeListener() {

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int
                        position, long id, boolean checked) {
                    // do nothing
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.delete_command, menu);
                    fabHelper.hide();
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false reports that the menu was not changed.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem
                        item) {
                    switch (item.getItemId()) {
                        case R.id.delete_device:
                            // The list stays disabled until onDeleted, so the selection cannot
                            // change while the deletion runs.
                            listView.setEnabled(false);
                            ArrayList<RecordEntry> forDelete = new ArrayList
                                    <RecordEntry>();
                            SparseBooleanArray positions = listView
                                    .getCheckedItemPositions();
                            // The array can hold unchecked positions with a false value, so only
                            // true entries are kept; for example, entries 0 true, 3 false and 5
                            // true give the items at positions 0 and 5.
                            for (int i = 0; i < positions.size(); i++) {
                                if (positions.valueAt(i)) {
                                    forDelete.add(adapter
                                            .getItem
                                            (positions.keyAt(i)));
                                }
                            }
                            // The fragment is added under its tag so onDeleted can find it and
                            // remove it.
                            getFragmentManager()
                                    .beginTransaction()
                                    .add(ProcessorDeleteFragment.newInstance
                                                    (forDelete),
                                            ProcessorDeleteFragment.TAG)
                                    .commit();

                            // Ending the mode clears the selection and, through
                            // onDestroyActionMode, shows the floating button again.
                            mode.finish();
                            return true;
                        default:
                            return false;
                    }
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    fabHelper.show();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_command_list);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        listView = findViewById(R.id.listView);

        ImageView fab = findViewById(R.id.fab_add_device);
        fab.setClipToOutline(true);

        fabHelper = new FabScrollController(fab, this);
        listView.setOnScrollListener(fabHelper);
        fab.setOnClickListener(this);

        adapter = new ProcessorAdapter(this);
        // Automatic notification is off so that a clear followed by addAll does not refresh the
        // list twice; the loader callbacks refresh it once, explicitly.
        adapter.setNotifyOnChange(false);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setOnItemLongClickListener(this);
        listView.setMultiChoiceModeListener(choiceListener);
        listView.setOnItemClickListener(this);

        // Loader id 0 is the only one used, and onCreateLoader ignores the id.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        RecordEntry processor = adapter.getItem(position);
        // Passing the record as edit_processor makes the editor prefill the form and save as an
        // update.
        startActivity(new Intent(this, ProcessorEditActivity.class)
                .putExtra("edit_processor", processor));
    }

    @Override
    public Loader<List<RecordEntry>> onCreateLoader(int id, Bundle args) {
        return new ProcessorLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<RecordEntry>> loader,
                               List<RecordEntry> processors) {
        adapter.clear();
        adapter.addAll(processors);
        adapter.notifyDataSetChanged();
        // Notification is turned off again after the explicit refresh, so the next clear and
        // addAll are batched the same way.
        adapter.setNotifyOnChange(false);
    }

    @Override
    public void onLoaderReset(Loader<List<RecordEntry>> loader) {
        // On reset the old records are dropped, so the adapter keeps nothing from the released
        // loader.
        adapter.clear();
        adapter.notifyDataSetChanged();
        adapter.setNotifyOnChange(false);
    }

    @Override
    public void onDeleted() {
        listView.setEnabled(true);
        // Removing the retained fragment ends its lifecycle, and its onStop then dismisses any
        // progress dialog still showing.
        ProcessorDeleteFragment delete = (ProcessorDeleteFragment)
                getFragmentManager().findFragmentByTag(ProcessorDeleteFragment
                        .TAG);
        if (delete != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager()
                    .beginTransaction();
            fragmentTransaction.remove(delete);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onClick(View v) {
        // Starting the editor without an extra makes it save a new record.
        startActivity(new Intent(this, ProcessorEditActivity.class));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int
            position, long id) {
        // Checking the row in modal multi-choice mode opens the selection action mode, and
        // returning true consumes the long press so no click follows.
        listView.setItemChecked(position, true);
        return true;
    }
}
