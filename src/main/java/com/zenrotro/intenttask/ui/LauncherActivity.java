/*
 * Serves as a home activity that forwards to a launcher the user chose and, while it is the
 * preferred home app, carries out shortcut actions through LauncherApps. The chosen launcher
 * package is kept in shared preferences under "selected_launcher". When there is no saved choice,
 * when this app is not the preferred home, or when starting the launcher fails, the picker dialog
 * is shown instead. Non-MAIN intents go through routeAction from onCreate and onNewIntent, while
 * MAIN intents are handled in onResume. A refresh sets refreshing, shows a wait dialog and hands
 * shortcuts to HelperService, and LoadEndReceiver later clears that state when the LOAD_END
 * broadcast arrives.
 */
package com.zenrotro.intenttask.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.services.HelperService;

import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import locale.LocaleIntents;
import dialog.WaitDialog;

public class LauncherActivity extends Activity implements
	LauncherPickerDialog.LauncherPickerListener {
	
	/**
	 * This is true from the moment a store is handed to HelperService until LOAD_END is received.
	 * It is saved as "progress" so that a recreated activity shows the wait dialog again instead
	 * of starting a second store.
	 */
	private boolean refreshing;
	private WaitDialog progressDialog;
	
	private class LoadEndReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// After a refresh it reports the count, using 0 if the extra is missing, and then
			// applies the same launcher routing as onResume, so the user ends up in the chosen
			// launcher or at the chooser.
			if ("com.zenrotro.intenttask.services.action.LOAD_END".equals(intent.getAction())) {
				refreshing = false;
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				int count = intent.getIntExtra("com.zenrotro.intenttask.services.extra.SHORTCUTS_NUM", 0);
				Toast.makeText(
					LauncherActivity.this, 
					getString(R.string.database_refresh_success, count), 
					Toast.LENGTH_LONG).show();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				boolean isDefault = isDefaultLauncher(context);
				if (isDefault) {
					String launcher = prefs.getString("selected_launcher", null);
					if (launcher == null) {
						showLauncherChooser();
					} else {
						try {
							startActivity(createHomeIntent(launcher));
						} catch(Exception e) {
							showLauncherChooser();
						}
					}
					
				} else showLauncherChooser();
			}
		}
		
	}
	
	private LoadEndReceiver loadEndReceiver = new LoadEndReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The receiver is registered before routeAction runs, so a LOAD_END from a refresh started
		// during this creation is not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(loadEndReceiver,
				new IntentFilter("com.zenrotro.intenttask.services.action.LOAD_END"));
		refreshing = savedInstanceState != null && savedInstanceState.getBoolean("progress");
		setIntent(getIntent());
		String action = getIntent().getAction();
		if (!Intent.ACTION_MAIN.equals(action))
			routeAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
		String action = getIntent().getAction();
		if (!Intent.ACTION_MAIN.equals(action)) return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isDefault = isDefaultLauncher(this);
		if (isDefault) {
			String launcher = prefs.getString("selected_launcher", null);
			if (launcher == null) {
				showLauncherChooser();
			} else if (Build.VERSION_CODES.N_MR1 <= Build.VERSION.SDK_INT &&
					"com.zenrotro.intenttask.services.action.LAUNCH".equals(getIntent().getAction())) {
				handleLaunchShortcut();
			} else if (Build.VERSION_CODES.N_MR1 <= Build.VERSION.SDK_INT &&
					"com.zenrotro.intenttask.services.action.DELETE_PINNED".equals(getIntent().getAction())) {
				handleDeletePinned();
			} else {
				try {
					startActivity(createHomeIntent(launcher));
				} catch(Exception e) {
					showLauncherChooser();
				}
			}
		} else showLauncherChooser();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("progress", refreshing);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(loadEndReceiver);
		} catch(Exception e) {
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// setIntent comes first because the handlers read their extras through getIntent().
		// Without it they would see the intent that first created the activity.
		if (Intent.ACTION_MAIN.equals(getIntent().getAction())) return;
		routeAction();
	}

	private void handleLaunchShortcut() {
		// LauncherApps shortcut calls need API 25 (N_MR1), so on older systems nothing is done and
		// no finish is signalled.
		if (Build.VERSION_CODES.N_MR1 > Build.VERSION.SDK_INT) return;
		String packageName = getIntent().getStringExtra("com.zenrotro.intenttask.services.extra.PACKAGE");
		String label = getIntent().getStringExtra("com.zenrotro.intenttask.services.extra.LABEL");
		String id = getIntent().getStringExtra("com.zenrotro.intenttask.services.extra.ID");
		Intent feedback = getIntent().getParcelableExtra("com.zenrotro.intenttask.services.extra.FEEDBACK");
		boolean notFound = false;
		// The intent needs a package and at least one of label or id. Otherwise, or without
		// shortcut host permission, the finish is signalled with result code 2 and no message.
		if (TextUtils.isEmpty(packageName) ||
			(TextUtils.isEmpty(label) && TextUtils.isEmpty(id))) {
			LocaleIntents.LocaleIntentExtras.signalFinish(this, feedback, 2, null);
			return;
		} else try {
			LauncherApps la = (LauncherApps) getSystemService(Context.LAUNCHER_APPS_SERVICE);
			if (la == null || !la.hasShortcutHostPermission()) {
				LocaleIntents.LocaleIntentExtras.signalFinish(this, feedback, 2, null);
				return;
			} else {
				// An id wins over a label, and the shortcut is started directly for the current
				// user without checking that it exists.
				if (!TextUtils.isEmpty(id)){
					la.startShortcut(packageName, id, null, null, Process.myUserHandle());
					LocaleIntents.LocaleIntentExtras.signalFinish(this, feedback, RESULT_OK, null);						
					return;
				} else {
					UserHandle handle = Process.myUserHandle();
					LauncherApps.ShortcutQuery query =
							new LauncherApps.ShortcutQuery();
					query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC |
						LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED |
						LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST);
					query.setPackage(packageName);
					List<ShortcutInfo> shortcuts = la.getShortcuts(query, handle);
					if (shortcuts == null) {
						notFound = true;
					} else {
						// The first enabled shortcut whose short or long label equals the
						// requested label, ignoring case, is started under its own user handle.
						// For example, label "compose" matches a short label "Compose".
						for (ShortcutInfo s : shortcuts) {
							if (s.isEnabled() && (labelMatches(label, s.getShortLabel()) ||
									labelMatches(label, s.getLongLabel()))) {
								packageName = s.getPackage();
								id = s.getId();
								handle = s.getUserHandle();
								la.startShortcut(packageName, id, null, null, handle);
								LocaleIntents.LocaleIntentExtras.signalFinish(this, feedback, RESULT_OK, null);						
								return;
							}
						}
						notFound = true;
					}
				}
			}
		} catch (ActivityNotFoundException e) {
			notFound = true;
		} catch (Exception e) {
			LocaleIntents.LocaleIntentExtras.signalFinish(this, feedback, 2, null);						
			return;
		}
		if (notFound) {
			Bundle b = new Bundle();
			b.putString("%errmsg", getString(R.string.shortcut_not_found));
			LocaleIntents.LocaleIntentExtras.signalFinish(this, feedback, 2, b);
		}		
	}

	private void handleDeletePinned() {
		if (Build.VERSION_CODES.N_MR1 > Build.VERSION.SDK_INT) return;
		String packageName = getIntent().getStringExtra("com.zenrotro.intenttask.services.extra.PACKAGE");
		String label = getIntent().getStringExtra("com.zenrotro.intenttask.services.extra.LABEL");
		String id = getIntent().getStringExtra("com.zenrotro.intenttask.services.extra.ID");
		Intent feedback = getIntent().getParcelableExtra("com.zenrotro.intenttask.services.extra.FEEDBACK");
		boolean notFound = false;
		if (TextUtils.isEmpty(packageName) ||
			(TextUtils.isEmpty(label) && TextUtils.isEmpty(id))) {
			LocaleIntents.LocaleIntentExtras.signalFinish(this, feedback, 2, null);
			return;
		} else try {
			LauncherApps la = (LauncherApps) getSystemService(Context.LAUNCHER_APPS_SERVICE);
			if (la == null || !la.hasShortcutHostPermission()) {
				LocaleIntents.LocaleIntentExtras.signalFinish(this, feedback, 2, null);
				return;
			} else {
				UserHandle handle = Process.myUserHandle();
				LauncherApps.ShortcutQuery query =
						new LauncherApps.ShortcutQuery();
				// Only pinned shortcuts are queried, and a shortcut matches by short label, long
				// label or id. For example, with 3 pinned and 1 matching, pinned holds 2 ids and
				// the sizes differ, so deletion goes ahead.
				query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);
				query.setPackage(packageName);
				List<ShortcutInfo> shortcuts = la.getShortcuts(query, handle);
				
				if (shortcuts != null) {
					List<String> pinned = new ArrayList<String>();
					ArrayList<ShortcutInfo> infos = new ArrayList<ShortcutInfo>();
					for (ShortcutInfo s : shortcuts) {
						if (labelMatches(label, s.getShortLabel()) ||
								labelMatches(label, s.getLongLabel()) ||
								labelMatches(id, s.getId())) {
							infos.add(s);
						} else pinned.add(s.getId());
					}
					// If nothing matched, including when the result list is empty (0 equals 0),
					// the code falls through to not-found.
					if (pinned.size() != shortcuts.size()) {
						// pinning only the non-matching shortcuts unpins the matching ones
						la.pinShortcuts(packageName, pinned, handle);
						// Only the matched shortcuts are passed to HelperService.startDelete.
						HelperService.startDelete(this, infos);
						LocaleIntents.LocaleIntentExtras.signalFinish(this, feedback, RESULT_OK, null);						  					
						return;
					}
				}
				notFound = true;
			}
		} catch (ActivityNotFoundException e) {
			notFound = true;
		} catch (Exception e) {
			LocaleIntents.LocaleIntentExtras.signalFinish(this, feedback, 2, null);						
			return;
		}
		if (notFound) {
			Bundle b = new Bundle();
			b.putString("%errmsg", getString(R.string.shortcut_not_found));
			LocaleIntents.LocaleIntentExtras.signalFinish(this, feedback, 2, b);
		}		
	}
	private boolean labelMatches(String label, CharSequence candidate) {
		// A null on either side counts as no match, which lets a missing label or id be compared
		// safely.
		return candidate != null && label != null && label.equalsIgnoreCase(candidate.toString());
	}
	
	private void routeAction() {
		boolean isDefault = isDefaultLauncher(this);
		if (isDefault) {
			// STORE is handled before the saved launcher is checked, so the database can be
			// refreshed even when no launcher has been chosen yet.
			if (Build.VERSION_CODES.N_MR1 <= Build.VERSION.SDK_INT &&
					"com.zenrotro.intenttask.services.action.STORE".equals(getIntent().getAction())) {
				refreshShortcutDb();
			} else {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				String launcher = prefs.getString("selected_launcher", null);
				if (launcher == null) {
					showLauncherChooser();
				} else if (Build.VERSION_CODES.N_MR1 <= Build.VERSION.SDK_INT &&
						"com.zenrotro.intenttask.services.action.LAUNCH".equals(getIntent().getAction())) {
					// LAUNCH and DELETE_PINNED finish the activity right after they are handled,
					// so it does not stay on screen.
					handleLaunchShortcut();
					finish();
				} else if (Build.VERSION_CODES.N_MR1 <= Build.VERSION.SDK_INT &&
						"com.zenrotro.intenttask.services.action.DELETE_PINNED".equals(getIntent().getAction())) {
					handleDeletePinned();
					finish();
				} else {
					try {
						startActivity(createHomeIntent(launcher));
					} catch(Exception e) {
						showLauncherChooser();
					}
				}
			}
		} else showLauncherChooser();
		
	}

	private static Intent createHomeIntent(String launcher) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// setPackage limits resolution to the chosen launcher's package, so this activity's own
		// home filter cannot match and loop back to itself.
		intent.setPackage(launcher);
		return intent;
	}

	private void refreshShortcutDb() {
		// When a refresh is already running, for example after recreation, only the wait dialog is
		// shown again; HelperService is not started a second time.
		if (refreshing) {
			progressDialog = WaitDialog.create(new ContextThemeWrapper(LauncherActivity.this, R.style.MyCustomDialog), 
					getString(R.string.refresh_shortcut_db), getString(R.string.wait_please), true, false);
	        progressDialog.show();
		} else {
			LauncherApps la = (LauncherApps) getSystemService(Context.LAUNCHER_APPS_SERVICE);
			// Without host permission, or when the query returns null, nothing is stored and no
			// dialog appears, so refreshing stays false.
			if (la != null && la.hasShortcutHostPermission()) {
				final UserHandle handle = Process.myUserHandle();
				final LauncherApps.ShortcutQuery query =
						new LauncherApps.ShortcutQuery();
				// No package is set on this query, so it returns dynamic, pinned and manifest
				// shortcuts of every app for the current user.
				query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC |
					LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED |
					LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST);
				List<ShortcutInfo> shortcuts = la.getShortcuts(query, handle);
				if (shortcuts == null) return;
				ArrayList<ShortcutInfo> infos = new ArrayList<ShortcutInfo>(shortcuts);
				refreshing = true;
	
				progressDialog = WaitDialog.create(new ContextThemeWrapper(LauncherActivity.this, R.style.MyCustomDialog), 
					getString(R.string.refresh_shortcut_db), getString(R.string.wait_please), true, false);
	            progressDialog.show();
				HelperService.startStore(this, infos);
			}
		}
			 
	}


	@Override
	public void onPickerDismissed(Fragment dialog) {
		getFragmentManager()
		.beginTransaction()
		.remove(dialog)
		.commit();		
	}

	private void showLauncherChooser() {
		LauncherPickerDialog dialog = LauncherPickerDialog.newInstance(
			Intent.ACTION_MAIN, Intent.CATEGORY_HOME, "", true);
		getFragmentManager()
		.beginTransaction()
		.add(dialog, LauncherPickerDialog.TAG)
		.commit();
	}

	@Override
	public void onLauncherSelected(String launcher) {
		// The refresh is started before the launcher is opened, because refreshing and the wait
		// dialog belong to this activity.
		if (Build.VERSION_CODES.N_MR1 <= Build.VERSION.SDK_INT)
			refreshShortcutDb();
		setDefaultLauncher(this, launcher);
	}

	public static void setDefaultLauncher(Context context, String launcher) {
		Intent intent = createHomeIntent(launcher);
		// FLAG_ACTIVITY_NEW_TASK is added because the context passed in may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch(Exception e) {
			return;
		}
		// The choice is saved only after the launcher starts, so a package that cannot be started
		// is never stored.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("selected_launcher", launcher).apply();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Passing 0, 0 turns off the exit animation when the activity hands off to the launcher.
		overridePendingTransition(0, 0);
	}

	public static boolean isDefaultLauncher(Context context) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		List<IntentFilter> filters = new ArrayList<IntentFilter>();
		filters.add(filter);
		String ownPackage = context.getPackageName();
		List<ComponentName> preferred = new ArrayList<ComponentName>();
		// Only preferred activities that were set explicitly are returned, so if no home app has
		// been made the default, this returns false and the chooser is shown.
		context.getPackageManager().getPreferredActivities(filters, preferred,
				null);

		for (ComponentName component : preferred) {
			if (ownPackage.equals(component.getPackageName())) {
				return true;
			}
		}
		return false;
	}



}
