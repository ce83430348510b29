/*
 * Shows the app list from AppListLoader in a grid and returns the name of the tapped app. The name
 * is put under the "result" extra of the launching intent with RESULT_OK, and every other exit
 * leaves RESULT_CANCELED. Typing in the search view schedules a debounced prefix lookup over the
 * loaded array, which feeds the suggestion dropdown. Submitting a query filters the grid through
 * the adapter, and collapsing the search resets the grid. The icon cache lives in a
 * MarkerCacheFragment and is cleared only when the activity finishes.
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

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import loader.AppListLoader;

public class SelectAppActivity extends Activity implements
	AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<AppEntry>> {

	private AppGridAdapter adapter;

	private MarkerCacheFragment dataFragment;
	/**
	 * Stays null until onLoadFinished, and the search handlers do nothing while it is null. The
	 * binary search in showPrefixMatches gives correct results only if this array is sorted
	 * case-insensitively by name.
	 */
	private AppEntry[] apps;

	private SearchView searchView;

	private ProgressBar progressBar;

	/**
	 * One instance is reused, so that handler.removeCallbacks can cancel a pending lookup before a
	 * new query is scheduled.
	 */
	private class SearchRunnable implements Runnable {

		private String query;

		public void setQuery(String query) {
			this.query = query;
		}

		@Override
		public void run() {
			showPrefixMatches(query);
		}
	}

	private SearchRunnable filterTask;
	private Handler handler;

	private SimpleCursorAdapter suggestionAdapter;

	/**
	 * Example: with names Alarm, Calc, Camera, Clock and query "ca", binarySearch finds no exact
	 * match and returns -2. That converts to index 1, and the loop adds rows (1, Calc) and (2,
	 * Camera), stopping at Clock.
	 */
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
			// Converts the negative result to the insertion point, for example -2 becomes 1, which
			// is the first name not less than the query.
			idx = -(idx + 1);
		}

		// Collect the following entries whose name starts with the query
		while (idx < apps.length && apps[idx].getName().toLowerCase().startsWith(query.toLowerCase())) {
			// Using the array index as _id supplies the _id column that CursorAdapter requires.
			cursor.addRow(new Object[]{idx, apps[idx].getName()});
			++idx;
		}

		// changeCursor also closes the cursor it replaces.
		suggestionAdapter.changeCursor(cursor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_image_activity);

		// Makes back, up, or a null tapped entry return RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		GridView gridView = findViewById(R.id.gridview);
		progressBar = findViewById(R.id.waitView);

		FragmentManager fm = getFragmentManager();
		dataFragment = MarkerCacheFragment.getInstance(fm);

		// The adapter shares the fragment's cache, which lets cached data outlive a configuration
		// change.
		adapter = new AppGridAdapter(this, dataFragment.cache);

		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(this);

		// search/filter setup

		handler = new Handler();
		filterTask = new SearchRunnable();

		final String[] from = new String[]{"appName"};
		final int[] to = new int[]{android.R.id.text1};

		// Starts with no cursor, and showPrefixMatches supplies one on each lookup.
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
				// Restores the unfiltered grid when the search view closes.
				if (adapter.isFiltering()) {
					adapter.resetItems();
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

				adapter.getFilter().filter(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				if (apps == null) {
					return false;
				}
				// Each keystroke cancels the pending lookup and reschedules it 300 ms later. For
				// example, typing "c", "a", "m" with shorter gaps runs a single lookup for "cam".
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
				// Passing true submits the query as well, so choosing a suggestion also filters
				// the grid through onQueryTextSubmit.
				searchView.setQuery(text, true);
				searchView.clearFocus();

				return true;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				Cursor c = (Cursor) suggestionAdapter.getItem(position);

				int index = c.getColumnIndex("appName");

				String text = c.getString(index);
				// Same handling as onSuggestionSelect: the name is submitted and the search view
				// loses focus.
				searchView.setQuery(text, true);
				searchView.clearFocus();

				return true;
			}
		});

		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		// The position refers to the adapter's current list, which may be filtered.
		AppEntry entry = adapter.getItem(position);

		if (entry == null) {
			// Finishes without an OK result, so the caller sees RESULT_CANCELED.
			finish();
			return;
		}

		getIntent().putExtra("result", entry.getName());
		setResult(RESULT_OK, getIntent());
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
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
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Loader<List<AppEntry>> onCreateLoader(int id, Bundle args) {
		return new AppListLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<List<AppEntry>> loader, List<AppEntry> data) {

		progressBar.setVisibility(View.GONE);

		// Keeps an array snapshot of the loaded list for the prefix search.
		apps = data.toArray(new AppEntry[data.size()]);
		adapter.setAllItems(data);
		adapter.addAll(data);
	}

	@Override
	public void onLoaderReset(Loader<List<AppEntry>> loader) {
		adapter.clear();
	}

}
