/*
 * Stores or deletes lists of ShortcutInfo objects in the app's command database on the
 * IntentService worker thread. Callers use the static starters, which put the list into an intent
 * with a STORE or DELETE action. onHandleIntent then sends each intent, one at a time, to the
 * matching private method. Both methods open a writable database, run the one operation and close
 * it in a finally block, and any exception ends the work quietly. A successful store also sends a
 * local LOAD_END broadcast that carries the number of shortcuts given.
 */
package com.zenrotro.intenttask.services;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.intenttask.core.CommandDatabase;
import com.zenrotro.intenttask.core.IntentTask;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.N_MR1)
public class HelperService extends IntentService {
	private static final String ACTION_STORE = "com.zenrotro.intenttask.services.action.STORE";
	private static final String ACTION_DELETE = "com.zenrotro.intenttask.services.action.DELETE";

	private static final String EXTRA_SHORTCUTS = "com.zenrotro.intenttask.services.extra.SHORTCUTS";

	public HelperService() {
		super("HelperService");
	}

	/**
	 * Works like startStore but uses the DELETE action, so onHandleIntent sends the list to
	 * deleteShortcuts.
	 */
	public static void startDelete(Activity context, ArrayList<ShortcutInfo> infos) {
		Intent intent = new Intent(context, HelperService.class);
		intent.setAction(ACTION_DELETE);
		intent.putExtra(EXTRA_SHORTCUTS, infos);
		context.startService(intent);
	}

	/**
	 * Starts this service to store the given shortcuts. If
	 * the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	public static void startStore(Activity context, ArrayList<ShortcutInfo> infos) {
		Intent intent = new Intent(context, HelperService.class);
		intent.setAction(ACTION_STORE);
		intent.putExtra(EXTRA_SHORTCUTS, infos);
		context.startService(intent);
	}

	private void deleteShortcuts(List<ShortcutInfo> infos) {
		CommandDatabase database = IntentTask.getInstance(getApplicationContext()).getDatabase();

		SQLiteDatabase writableDatabase;
		try {
			// If the database cannot be opened for writing, the method returns before the
			// try/finally, so close is not called on that path.
			writableDatabase = database.getWritableDatabase();
		} catch (Exception e) {
			return;
		}

		try {
			database.deleteShortcuts(writableDatabase, infos);
		} catch (Exception e) {}
		finally {
			database.close();
		}
	}

	private void storeShortcuts(List<ShortcutInfo> infos) {
		CommandDatabase database = IntentTask.getInstance(getApplicationContext()).getDatabase();

		SQLiteDatabase writableDatabase;
		try {
			writableDatabase = database.getWritableDatabase();
		} catch (Exception e) {
			return;
		}

		try {
			database.saveShortcuts(this, writableDatabase, infos);

			Intent loadEndIntent = new Intent("com.zenrotro.intenttask.services.action.LOAD_END");
			// The count is the size of the input list, not a count read back from the database. A
			// null list therefore ends without any broadcast.
			loadEndIntent.putExtra("com.zenrotro.intenttask.services.extra.SHORTCUTS_NUM", infos.size());
			LocalBroadcastManager.getInstance(this).sendBroadcast(loadEndIntent);
		} catch (Exception e) {}
		finally {
			database.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent, or one with any other action, is ignored without touching the database.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_STORE.equals(action)) {
				final ArrayList<ShortcutInfo> infos = intent.getParcelableArrayListExtra(EXTRA_SHORTCUTS);
				storeShortcuts(infos);
			} else if (ACTION_DELETE.equals(action)) {
				final ArrayList<ShortcutInfo> infos = intent.getParcelableArrayListExtra(EXTRA_SHORTCUTS);
				deleteShortcuts(infos);
			}
		}
	}
}
