/*
 * Builds an intent from a Locale settings bundle, sends it as an ordered broadcast and reports
 * back to the host through a feedback intent once the broadcast finishes. ForegroundNotifier keeps
 * the service in the foreground, with notification id 2. Each start schedules StopRunnable after a
 * timeout, replacing any earlier one. The service stops when the final receiver of a broadcast
 * calls stopSelf(startId) or when the timeout passes.
 */
package com.zenrotro.intenttask.services;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.zenrotro.intenttask.R;

import locale.LocaleIntents;

import util.BundleUtils;
import app.intent.IntentBuilder;

public class ProxyService extends Service {
	private ForegroundNotifier notifier;
	private StopRunnable stopRunnable;
	private Handler timeoutHandler;

	public ProxyService() {
		notifier = new ForegroundNotifier(this,
				new ForegroundNotifier.NotificationConfig(
						R.drawable.ic_share,
						R.string.app_name,
						R.string.running,
						2
				)
		);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		notifier.start();
		timeoutHandler = new Handler();
		stopRunnable = new StopRunnable();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		notifier.hideNotification();
		timeoutHandler.removeCallbacks(stopRunnable);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent feedbackIntent = intent.getParcelableExtra("com.zenrotro.intenttaask.extra.FEEDBACK");
		// The timeout is in milliseconds and defaults to 30000; a negative value is replaced by
		// the default, while 0 is kept and stops the service almost at once.
		long timeOut = intent.getIntExtra("com.zenrotro.intenttaask.extra.TIMEOUT", 30000);
		if(timeOut < 0) timeOut = 30000;
		Bundle localeBundle = intent.getBundleExtra("com.zenrotro.intenttaask.extra.BUNDLE");
		// The start intent must carry the BUNDLE extra; its strings go to IntentBuilder in this
		// order: action, category, data, MIME, package, class, flags, extras.
		Intent resultIntent = new IntentBuilder(this)
				.buildIntent(
						localeBundle.getString("com.zenrotro.intenttask.extra.ACTION"),
						localeBundle.getString("com.zenrotro.intenttask.extra.CATEGORY"),
						localeBundle.getString("com.zenrotro.intenttask.extra.DATA"),
						localeBundle.getString("com.zenrotro.intenttask.extra.MIME"),
						localeBundle.getString("com.zenrotro.intenttask.extra.PACKAGE"),
						localeBundle.getString("com.zenrotro.intenttask.extra.CLASS"),
						localeBundle.getString("com.zenrotro.intenttask.extra.FLAGS"),
						localeBundle.getStringArrayList("com.zenrotro.intenttask.extra.EXTRAS"));

		// the new-task flag is removed before broadcasting
		resultIntent.setFlags(resultIntent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);

		// An ordered broadcast runs FeedbackReceiver last, after every other receiver, so it sees
		// their combined result extras; the initial result code is RESULT_OK.
		try {
			sendOrderedBroadcast(resultIntent,
					null,
					new FeedbackReceiver(feedbackIntent, startId),
					null,
					/*initialCode*/Activity.RESULT_OK,
					null,
					/*initialExtras*/null);
		} catch (Exception e) {
			//if anything bad happens sending the intent notify the user
			LocaleIntents.LocaleIntentExtras.signalFinish(this,
					feedbackIntent,
					2,
					/*vars*/null);
			stopSelf();
			return START_NOT_STICKY;
		}
		// Removing the old timeout first leaves only the latest start's timeout pending.
		timeoutHandler.removeCallbacks(stopRunnable);
		timeoutHandler.postDelayed(stopRunnable, timeOut);
		return START_NOT_STICKY;
	}

	private class FeedbackReceiver extends BroadcastReceiver {
		private Intent feedbackIntent;
		private int startId;

		public FeedbackReceiver(Intent intent, int startId) {
			feedbackIntent = intent;
			this.startId = startId;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The result extras gathered from the receivers go through BundleUtils.copyVariables
			// into a new bundle, which is sent to the host as the variables of the finish signal.
			final Bundle results = getResultExtras(true);
			Bundle bundle = new Bundle();
			BundleUtils.copyVariables(results, bundle);
			LocaleIntents.LocaleIntentExtras.signalFinish(context,
					feedbackIntent,
					Activity.RESULT_OK,
					bundle);

			// stopSelf(startId) stops the service only if no later start has arrived, so newer
			// requests keep it running.
			stopSelf(startId);
		}
	}

	private class StopRunnable implements Runnable {
		@Override
		public void run() {
			// When the timeout passes, the service stops even if a broadcast has not yet finished.
			stopSelf();
		}
	}
}
