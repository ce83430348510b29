/*
 * Runs as a foreground service that polls usage statistics to find which app is in the foreground.
 * When that app changes, it records the package and its label in the shared IntentTask instance
 * and broadcasts a Locale REQUEST_QUERY so the host checks the foreground-app condition again.
 * Polling is a PollRunnable that reposts itself on a Handler. onStartCommand and screen-on start
 * it; screen-off and onDestroy stop it. Its delay comes from the "foreground_polling_time"
 * preference, given in seconds, and a preference listener restarts the poll when that value
 * changes. onStartCommand first checks for usage-access permission and, if it is missing, posts a
 * notification that opens the usage-access settings.
 */
package com.zenrotro.intenttask.services;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.collection.LruCache;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.core.IntentTask;
import com.zenrotro.intenttask.ui.MainActivity;
import com.zenrotro.intenttask.ui.QueryForegroundApp;

import java.util.Collections;
import java.util.List;

import app.intent.NotificationHelper;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public class MonitorAppService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * A single immutable request, sent on every foreground change; the extra names
	 * QueryForegroundApp as the plugin activity whose condition the host should query.
	 */
	private static final Intent queryIntent =
			new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
					.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY",
							QueryForegroundApp.class.getName());

	/**
	 * The last package reported, compared on each poll so that the update and broadcast happen
	 * only on a change.
	 */
	private String foregroundPackage;
	private IntentTask intentTask;
	private ScreenReceiver screenReceiver;
	private boolean screenOn;
	/**
	 * The delay between polls in milliseconds; the preference is stored in seconds, so the default
	 * of 5 gives 5000.
	 */
	private int pollIntervalMs;
	private Handler handler;
	private MonitorAppService.PollRunnable pollRunnable;
	/**
	 * Holds up to 30 package-to-label lookups, so switching back and forth between the same apps
	 * skips PackageManager.
	 */
	private LruCache<String, String> labelCache =
			new LruCache<>(30);

	public MonitorAppService() {
	}

	public static boolean hasUsageStatsPermission(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
			AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			if(appOpsManager == null) return false;
			// checkOpNoThrow returns a mode instead of throwing; only MODE_ALLOWED counts as
			// granted, and every other mode reports false.
			int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
			return (mode == AppOpsManager.MODE_ALLOWED);

		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private String getForegroundPackage() {
		String pkg = null;
		try {
			long currentTime = System.currentTimeMillis();
			UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
			if(usageStatsManager == null) return null;

			// Asks for stats covering the last 60 000 ms. If none come back, the method returns
			// null and the poll keeps the stored foreground package.
			List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST,
					currentTime - 1000 * 60, currentTime);

			if (stats == null || stats.size() == 0) return null;

			// most recently used first
			Collections.sort(stats, (stats1, stats2) -> compareByLastUsed(stats2, stats1));
			pkg = stats.get(0).getPackageName();
		} catch (Exception e) {}

		// pkg stays null if anything above threw, so to the caller a failure looks the same as no
		// data.
		return pkg;
	}

	private static int compareByLastUsed(UsageStats lhs, UsageStats rhs) {
		return Long.compare(lhs.getLastTimeUsed(), rhs.getLastTimeUsed());
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static void showUsageAccessNotification(Context context, int titleId, int textId) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationHelper.ChannelType channel = NotificationHelper.ChannelType.PERM_CHANNEL;
		NotificationHelper.createChannel(context, channel);
		Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
		// The request code and the notification id are both 3; FLAG_ONE_SHOT lets the settings
		// shortcut fire only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 3, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, channel.getChannelId())
						.setAutoCancel(true)
						.setColor(Color.RED)
						.setSmallIcon(R.drawable.ic_problem)
						.setContentTitle(context.getString(titleId))
						.setStyle(new NotificationCompat.BigTextStyle()
								.bigText(context.getString(textId)))
						.setContentIntent(pendingIntent)
						.setContentText(context.getString(textId));

		// The notification is posted only when notifications are enabled for the app; otherwise
		// the missing permission goes unreported.
		if(notificationManager != null && NotificationManagerCompat.from(context).areNotificationsEnabled())
			notificationManager.notify(3,
					builder.build());
	}

	private void startForegroundNotification() {
		NotificationHelper.ChannelType channel = NotificationHelper.ChannelType.ONGOING;
		NotificationHelper.createChannel(this, channel);

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(this, channel.getChannelId())
						.setSmallIcon(R.drawable.ic_share)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(getString(R.string.running))
						.setPriority(NotificationCompat.PRIORITY_MIN)
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setColor(ContextCompat.getColor(this, R.color.colorAccent));
		try {
			Intent resultIntent = new Intent(this, MainActivity.class);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent =
					stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			builder.setContentIntent(resultPendingIntent);
		} catch (Exception e) {}

		// The ongoing notification uses id 1. If building the back stack throws, the notification
		// has no content intent, but the service still enters the foreground.
		startForeground(1, builder.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenReceiver();
		// Screen on/off broadcasts are received only by receivers registered at runtime, so the
		// receiver is registered here and unregistered in onDestroy.
		registerReceiver(screenReceiver, filter);
		// Assumes the screen is on at creation.
		screenOn = true;

		startForegroundNotification();
		pollRunnable = new PollRunnable();
		handler = new Handler();
		intentTask = IntentTask.getInstance(getApplicationContext());

		final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is in seconds; the default of 5 becomes 5000 ms.
		pollIntervalMs = shared.getInt("foreground_polling_time", 5) * 1000;
		shared.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Removes the pending poll so that no poll runs after the service is destroyed.
		handler.removeCallbacks(pollRunnable);
		unregisterReceiver(screenReceiver);
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		screenOn = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		if("foreground_polling_time".equals(key)) {
			pollIntervalMs = sp.getInt("foreground_polling_time", 5) * 1000;
			// Removing the pending poll before posting a new one keeps a single poll chain;
			// without this step a second chain would start and polls would run twice as often.
			handler.removeCallbacks(pollRunnable);
			handler.postDelayed(pollRunnable, pollIntervalMs);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(!hasUsageStatsPermission(this))
			showUsageAccessNotification(this,
					R.string.app_name,
					R.string.usage_access_error);

		// The first poll runs one interval after the start. START_STICKY asks the system to
		// recreate the service if it is killed.
		handler.postDelayed(pollRunnable, pollIntervalMs);
		return START_STICKY;
	}

	private class PollRunnable implements Runnable {
		@Override
		public void run() {

			String pkg = getForegroundPackage();
			if (pkg != null) {
				// For an unchanged package the poll only reschedules itself, so the label lookup,
				// the IntentTask update and the broadcast happen only on a change.
				if (pkg.equals(foregroundPackage)) {
					handler.postDelayed(pollRunnable, pollIntervalMs);
					return;
				}
				foregroundPackage = pkg;

				String name = labelCache.get(foregroundPackage);
				if (name == null) {
					try {
						ApplicationInfo applicationInfo =
								getPackageManager().getApplicationInfo(foregroundPackage, 0);
						name = getPackageManager().getApplicationLabel(applicationInfo).toString();
						labelCache.put(foregroundPackage, name);
					} catch (Exception e) {
						// A failed label lookup gives an empty name that is not cached, so the
						// lookup is tried again the next time this package comes to the
						// foreground.
						name = "";
					}
				}

				intentTask.setForegroundPackage(foregroundPackage);
				intentTask.setForegroundAppName(name);

				// QueryReceiver reads the package and name back through IntentTask, which is why
				// both are set before this broadcast.
				sendBroadcast(queryIntent);
			}

			// A null result, from no stats or a failure, still reschedules, so polling continues.
			handler.postDelayed(pollRunnable, pollIntervalMs);
		}
	}

	private class ScreenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) return;

			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				if(!screenOn) {
					screenOn = true;
				}
				// Polling resumes one interval after the screen turns on.
				handler.postDelayed(pollRunnable, pollIntervalMs);
			}
			else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				if(screenOn) {
					screenOn = false;
				}
				// No polls run while the screen is off.
				handler.removeCallbacks(pollRunnable);
			}
		}
	}
}
