/*
 * Puts a service into the foreground with an ongoing, minimum-priority notification, and takes it
 * out again. The owning service is held weakly, so once it has been collected both start and
 * hideNotification do nothing. start builds the notification from a NotificationConfig, creating
 * the ONGOING channel first, then calls startForeground. hideNotification calls stopForeground
 * only after that call has happened, which foregroundStarted tracks. Nothing happens below Android
 * O, and no notification is shown when the app already ignores battery optimizations.
 */
package com.zenrotro.intenttask.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.ui.MainActivity;

import java.lang.ref.WeakReference;

import app.intent.NotificationHelper;

public class ForegroundNotifier extends ContextWrapper {

    /**
     * Holds resource ids rather than strings; the title and text are resolved through the context
     * passed in when the notification is built.
     */
    protected static class NotificationConfig {

        private int iconRes;
        private int titleRes;
        private int textRes;
        private int notificationId;

        public NotificationConfig(int iconRes, int titleRes, int textRes, int notificationId) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.textRes = textRes;
            this.notificationId = notificationId;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getNotificationId() {
            return notificationId;
        }

        public String getText(Context context) {
            return context.getString(textRes);
        }

        public String getTitle(Context context) {
            return context.getString(titleRes);
        }
    }

    private NotificationConfig config;
    /**
     * A weak reference does not keep the service reachable, so get() returns null once the service
     * has been collected.
     */
    private WeakReference<Service> serviceRef;
    /**
     * Set only after startForeground has been called, so hideNotification never calls
     * stopForeground for a service that did not enter the foreground.
     */
    private boolean foregroundStarted;

    public ForegroundNotifier(Service service, NotificationConfig config) {
        super(service);
        this.config = config;
        this.serviceRef = new WeakReference<>(service);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void showNotification() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // No foreground notification when the app ignores battery optimizations.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                return;
            }
        }

        NotificationHelper.ChannelType channelType = NotificationHelper.ChannelType.ONGOING;
        // The channel must exist before a notification posted on its id can be shown.
        NotificationHelper.createChannel(this, channelType);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelType.getChannelId())
                .setSmallIcon(config.getIconRes())
                .setContentTitle(config.getTitle(this))
                .setContentText(config.getText(this))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(config.getText(this)))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationBuilder.setColor(getResources().getColor(R.color.colorAccent, null));
        } else {
            notificationBuilder.setColor(getResources().getColor(R.color.colorAccent));
        }

        // If building the back stack or the pending intent throws, the notification is still
        // posted, just with no tap action.
        try {
            Intent launchIntent = new Intent(this, MainActivity.class);

            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
            taskStackBuilder.addParentStack(MainActivity.class);
            taskStackBuilder.addNextIntent(launchIntent);

            // A mutability flag is required for pending intents on Android 12 and later, and
            // FLAG_UPDATE_CURRENT refreshes an existing one with request code 0.
            notificationBuilder.setContentIntent(taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        } catch (Exception ignored) {
        }

        // When the service is already gone, nothing is posted and foregroundStarted stays false.
        Service service = serviceRef.get();
        if (service != null) {
            service.startForeground(config.getNotificationId(), notificationBuilder.build());
            foregroundStarted = true;
        }
    }

    public void hideNotification() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        Service service = serviceRef.get();
        if (service != null) {
            if (foregroundStarted) {
                // Passing true also removes the notification when the service leaves the
                // foreground state.
                service.stopForeground(true);
            }
        }
    }

    /**
     * Callers use this entry point; the version, battery-optimization and service-lifetime checks
     * all happen inside showNotification.
     */
    public void start() {
        showNotification();
    }
}
