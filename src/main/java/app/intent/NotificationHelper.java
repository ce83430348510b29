/*
 * Creates this app's notification channels and posts a notice that opens the system
 * overlay-permission screen for this package. ChannelType holds each channel's id, string
 * resources, importance and badge setting. createChannel registers one channel only if its id is
 * not yet known, while createChannels goes over every constant and refreshes the name and
 * description of channels that already exist. showOverlayPermissionNotice makes sure its channel
 * exists before posting to it. All channel work is skipped below Android 8.0.
 */
package app.intent;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenrotro.intenttask.R;

public class NotificationHelper {
    /**
     * Names and descriptions are stored as resource ids and resolved with the given context on
     * each call, so they follow that context's locale.
     */
    public enum ChannelType {
        PERM_CHANNEL("permission_channel", R.string.perm_channel, R.string.perm_channel_desc,
                NotificationManager.IMPORTANCE_HIGH, true),
        ONGOING("ongoing_channel", R.string.ongoing_channel, R.string.ongoing_channel_desc,
                NotificationManager.IMPORTANCE_MIN, false);

        private String channelId;
        private int nameRes;
        private int descriptionRes;
        private int importance;
        private boolean showBadge;
        private long[] vibrationPattern;
        private int lightColor;

        /**
         * Both constants use this constructor, so each one starts with light color 0 and no
         * vibration pattern.
         */
        ChannelType(String channelId, int nameRes, int descriptionRes, int importance, boolean showBadge) {
            this.channelId = channelId;
            this.nameRes = nameRes;
            this.descriptionRes = descriptionRes;
            this.importance = importance;
            this.showBadge = showBadge;
            lightColor = 0;
            vibrationPattern = null;
        }

        public int getLightColor() {
            return lightColor;
        }

        public String getDescription(Context context) {
            return context.getString(descriptionRes);
        }

        public String getChannelId() {
            return channelId;
        }

        public String getName(Context context) {
            return context.getString(nameRes);
        }

        public int getImportance() {
            return importance;
        }

        public boolean isShowBadge() {
            return showBadge;
        }

        public long[] getVibrationPattern() {
            return vibrationPattern;
        }
    }

    public static void createChannel(Context context, ChannelType type) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // An existing channel is left exactly as it is. Name, description and badge are not
        // updated here; createChannels does that.
        NotificationChannel channel = notificationManager.getNotificationChannel(type.getChannelId());
        if (channel != null) {
            return;
        }
        channel = new NotificationChannel(type.getChannelId(), type.getName(context), type.getImportance());
        channel.setDescription(type.getDescription(context));
        channel.setShowBadge(type.isShowBadge());
        // Vibration is enabled only when a pattern is set, and lights only when the color is
        // nonzero.
        if (type.getVibrationPattern() != null) {
            channel.setVibrationPattern(type.getVibrationPattern());
            channel.enableVibration(true);
        }
        if (type.getLightColor() != 0) {
            channel.enableLights(true);
            channel.setLightColor(type.getLightColor());
        }
        notificationManager.createNotificationChannel(channel);
    }

    public static void showOverlayPermissionNotice(Context context) {
        // createChannel runs first and does nothing itself below Android 8.0. The M check follows
        // because the overlay settings action exists only from API 23.
        createChannel(context, ChannelType.PERM_CHANNEL);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" URI makes Settings open the overlay entry for this app rather than the
        // full list.
        i.setData(Uri.parse("package:" + context.getPackageName()));
        // FLAG_ONE_SHOT lets the PendingIntent be sent once, and FLAG_IMMUTABLE keeps its Intent
        // from being changed by whoever sends it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder permissionBuilder =
                new NotificationCompat.Builder(context, ChannelType.PERM_CHANNEL.getChannelId())
                        .setAutoCancel(true)
                        .setColor(Color.RED)
                        .setSmallIcon(R.drawable.ic_error)
                        .setContentTitle(context.getString(R.string.permission_error))
                        .setTicker(context.getString(R.string.tap_here_to_fix))
                        .setContentIntent(contentIntent)
                        .setContentText(context.getString(R.string.tap_here_to_fix));
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // The notice is skipped when the user has disabled notifications for the app. The fixed id
        // 4 makes a repeated notice replace the earlier one.
        if (notificationManagerCompat.areNotificationsEnabled()) {
            notificationManager.notify(4, permissionBuilder.build());
        }
    }

    public static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        for (ChannelType channelType : ChannelType.values()) {
            NotificationChannel channel = notificationManager.getNotificationChannel(channelType.getChannelId());
            if (channel != null) {
                // Registering an existing id again updates its name and description. Importance
                // and badge set when it was created stay as they were.
                channel.setName(channelType.getName(context));
                channel.setDescription(channelType.getDescription(context));
                notificationManager.createNotificationChannel(channel);
            } else {
                // Unlike createChannel, a channel created here gets no vibration or light
                // settings.
                channel = new NotificationChannel(channelType.getChannelId(),
                        channelType.getName(context),
                        channelType.getImportance());
                channel.setDescription(channelType.getDescription(context));
                channel.setShowBadge(channelType.isShowBadge());
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
