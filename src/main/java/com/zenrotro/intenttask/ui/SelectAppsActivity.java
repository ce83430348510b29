/*
 * Shows the app list from AppListLoader in a multiple-choice grid. When accepted, it returns the
 * package names of the chosen apps under the "result" extra. selectedApps records the selection
 * independently of the grid's check marks, because those marks are tied to positions that shift
 * whenever the list is filtered or reset. After each filter or reset, the marks are rebuilt from
 * selectedApps. An initial selection from the "start" extra is applied once the list has loaded,
 * and on recreation the selection comes back from saved state instead.
 */
package com.zenrotro.intenttask.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import app.intent.AppEntry;
import app.ui.AppGridAdapter;
import app.ui.MarkerCacheFragment;

import com.zenrotro.intenttask.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import loader.AppListLoader;

public class SelectAppsActivity extends Activity implements LoaderManager.LoaderCallbacks<List<AppEntry>>,
	AdapterView.OnItemClickListener {

	private AppGridAdapter adapter;

	private MarkerCacheFragment dataFragment;
	/**
	 * Tapping toggles an entry here, and contains and remove rely on AppEntry's equals. The list
	 * order is the order of returned package names.
	 */
	private ArrayList<AppEntry> selectedApps = new ArrayList<>();
	/**
	 * Read only on a fresh start, applied once in onLoadFinished and then set to null, so a later
	 * reload does not reapply it.
	 */
	private ArrayList<AppEntry> startSelection;
	private AppEntry[] apps;

	private SearchView searchView;

	private GridView gridView;
	private ProgressBar progressBar;

	private class SearchRunnable implements Runnable {

		private String query;

		public void setQuery(String query) {
			this.query = query;
		}

		@Override
		public void run() {
			// Fills only the suggestion dropdown, and the grid itself is not filtered until a
			// query is submitted.
			showPrefixMatches(query);
		}
	}

	private SearchRunnable filterTask;
	private Handler handler;

	private SimpleCursorAdapter suggestionAdapter;

	private void showPrefixMatches(String query) {
		if (apps == null) {
			return;
		}

		AppEntry start = new AppEntry();
		start.setName(query);

		MatrixCursor cursor = new MatrixCursor(new String[]{
			"_id", "appName"});

		// Perform a binary search
		int idx = Arrays.binarySearch(apps, start, new Comparator<AppEntry>() {
			public int compare(AppEntry obj1, AppEntry obj2) {
				return obj1.getName().compareToIgnoreCase(obj2.getName());
			}
		});

		// If idx < 0, binarySearch returns the bitwise complement of the
		// position where this key should be inserted into the collection
		if (idx < 0) {
			// Converts binarySearch's negative result into the insertion point, for example -2
			// becomes 1.
			idx = -(idx + 1);
		}

		// Collect the following entries whose name starts with the query
		while (idx < apps.length && apps[idx].getName().toLowerCase().startsWith(query.toLowerCase())) {
			cursor.addRow(new Object[]{idx, apps[idx].getName()});
			++idx;
		}

		suggestionAdapter.changeCursor(cursor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_image_activity);

		setResult(RESULT_CANCELED);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		gridView = findViewById(R.id.gridview);
		progressBar = findViewById(R.id.waitView);

		// The grid toggles a tapped cell's check mark itself, and onItemClick mirrors that change
		// into selectedApps.
		gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

		FragmentManager fm = getFragmentManager();
		dataFragment = MarkerCacheFragment.getInstance(fm);

		adapter = new AppGridAdapter(this, dataFragment.cache);

		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(this);

		if (savedInstanceState != null) {
			// Recreation restores the selection saved by onSaveInstanceState, and startSelection
			// stays null in that case.
			selectedApps = savedInstanceState.getParcelableArrayList("selected");
		} else {
			startSelection = getIntent().getParcelableArrayListExtra("start");
		}

		// search/filter setup

		handler = new Handler();
		filterTask = new SearchRunnable();

		final String[] from = new String[]{"appName"};
		final int[] to = new int[]{android.R.id.text1};

		suggestionAdapter = new SimpleCursorAdapter(this,
			android.R.layout.simple_list_item_1,
			null,
			from,
			to,
			CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		LoaderManager lm = getLoaderManager();
		lm.initLoader(0, null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.select_multiple_apps, menu);

		MenuItem searchMenuItem = menu.findItem(R.id.search_menu);

		searchView = (SearchView) searchMenuItem.getActionView();

		searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				if (adapter.isFiltering()) {
					// Positions change after the reset, so all marks are cleared and then re-set
					// for each entry still in selectedApps.
					adapter.resetItems();
					gridView.clearChoices();
					for (AppEntry v: selectedApps) {
						gridView.setItemChecked(adapter.getPosition(v), true);
					}
				}
				return true;
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				if (apps == null) {
					return false;
				}

				// Filtering is asynchronous: the marks are set once the filtered list is in place.
				adapter.getFilter().filter(query, count -> {
					// Old marks refer to the previous list's positions, so they are cleared before
					// the selected entries are checked again at their filtered positions.
					gridView.clearChoices();
					for (AppEntry v: selectedApps) {
						gridView.setItemChecked(adapter.getPosition(v), true);
					}
				});
				return true;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				if (apps == null) {
					return false;
				}
				// Debounces typing: each keystroke replaces the pending lookup with one due 300 ms
				// later.
				handler.removeCallbacks(filterTask);
				filterTask.setQuery(query);
				handler.postDelayed(filterTask, 300);
				return true;
			}
		});

		searchView.setQueryHint(getString(R.string.search_hint));

		searchView.setSuggestionsAdapter(suggestionAdapter);

		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {
				Cursor c = (Cursor) suggestionAdapter.getItem(position);

				int index = c.getColumnIndex("appName");

				String text = c.getString(index);
				// Passing true submits the query, which runs the filter and re-marks the
				// selection.
				searchView.setQuery(text, true);
				searchView.clearFocus();

				return true;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				Cursor c = (Cursor) suggestionAdapter.getItem(position);

				int index = c.getColumnIndex("appName");

				String text = c.getString(index);
				searchView.setQuery(text, true);
				searchView.clearFocus();

				return true;
			}
		});

		return true;
	}

	/**
	 * Returns package names in selection order. For example, tapping Camera and then Clock returns
	 * Camera's package name followed by Clock's.
	 */
	public void returnSelection() {
		ArrayList<String> retSelection = new ArrayList<>();

		for (AppEntry a: selectedApps) {
			retSelection.add(a.getPackageName());
		}

		getIntent().putExtra("result", retSelection);
		setResult(RESULT_OK, getIntent());
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		AppEntry entry = adapter.getItem(position);

		// Toggling means an entry is in the list at most once, and a second tap removes it.
		if (selectedApps.contains(entry)) {
			selectedApps.remove(entry);
		} else {
			selectedApps.add(entry);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.accept:
				// Returns true without calling super, because accepting has already finished the
				// activity.
				returnSelection();
				return true;
			case android.R.id.home:
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleanup happens only when finishing, so the cache survives a rotation.
		if (isFinishing()) {
			dataFragment.cache.clear();
			adapter.cancelIconLoading();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back under the same "selected" key.
		outState.putParcelableArrayList("selected", selectedApps);
	}

	@Override
	public Loader<List<AppEntry>> onCreateLoader(int id, Bundle args) {
		return new AppListLoader(this, true);
	}

	@Override
	public void onLoadFinished(Loader<List<AppEntry>> loader, List<AppEntry> data) {

		progressBar.setVisibility(View.GONE);

		// Keeps an array snapshot of the loaded list for the prefix search.
		apps = data.toArray(new AppEntry[data.size()]);
		adapter.setAllItems(data);
		adapter.addAll(data);

		if (startSelection != null) {
			for (AppEntry v: startSelection) {
				// Entries from the start selection that are not in the loaded list are skipped, so
				// they are neither checked nor returned.
				if (adapter.getPosition(v) >= 0) {
					gridView.setItemChecked(adapter.getPosition(v), true);
					selectedApps.add(v);
				}
			}
			// Cleared so that a second onLoadFinished from a reload does not add the same entries
			// again.
			startSelection = null;
		}
	}

	@Override
	public void onLoaderReset(Loader<List<AppEntry>> loader) {
		adapter.clear();
	}

}
