package permission;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenrotro.intenttask.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.intent.NotificationHelper;

/**
 * Asks for runtime permissions from an activity, or, where no activity is at hand (a receiver),
 * posts a notification that opens this app's settings page.
 */
public class PermissionHelper {

    /**
     * Used only by requestIfNeeded. The static methods work from any context.
     */
    private final Activity activity;

    /**
     * Only keeps the activity; nothing is asked before requestIfNeeded.
     */
    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * permissions maps each permission to the lowest API level it applies from (0 for all).
     * Returns true when none is missing; otherwise asks the activity for the missing ones (the
     * answer comes to its onRequestPermissionsResult with requestCode) and returns false.
     */
    public boolean requestIfNeeded(Map<String, Integer> permissions, int requestCode) {
        // Below API 23 permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : permissions.entrySet()) {
            // An entry applies only from its API level up. For example, a permission mapped to 33
            // is skipped on 32 even when it is not granted.
            if (Build.VERSION.SDK_INT >= entry.getValue()
                    && !isGranted(activity, entry.getKey())) {
                missing.add(entry.getKey());
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // Asks only for the missing ones. The grant arrives later, so false here means "pending",
        // not "denied".
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * Maps every permission to API level 0, i.e. asked for on every level.
     */
    public static Map<String, Integer> collect(String[] permissions) {
        // Duplicate names collapse into one entry.
        Map<String, Integer> map = new HashMap<>();
        for (String permission : permissions) {
            map.put(permission, 0);
        }
        return map;
    }

    /**
     * The storage permissions the running API level still grants: read and write below 30, read
     * below 33, none from 33.
     */
    public static String[] storagePermissions() {
        // For example: API 29 asks for read and write, API 31 only read, API 33 and up nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        return new String[0];
    }

    /**
     * True when every permission is granted. Otherwise the user is told through a notification
     * (see requestPermissions) with the text msgRes, and false is returned.
     */
    public static boolean hasPermissions(Context context, String[] permissions, int msgRes) {
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                // Returns at the first missing permission. requestPermissions then checks the
                // whole list again.
                requestPermissions(context, permissions, msgRes);
                return false;
            }
        }
        return true;
    }

    /**
     * For callers without an activity: when one of the permissions is missing, posts a
     * notification with the text msgRes that opens this app's details settings, where the user
     * can grant it.
     */
    public static void requestPermissions(Context context, String[] permissions, int msgRes) {
        boolean missing = false;
        for (String permission : permissions) {
            // Any single missing permission is enough to post the notice.
            missing |= !isGranted(context, permission);
        }
        if (!missing) {
            return;
        }
        // The channel must exist before posting on API 26 and up.
        NotificationHelper.createChannel(context, NotificationHelper.ChannelType.PERM_CHANNEL);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The context may not be an activity, so the settings screen needs its own task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse("package:" + context.getPackageName()));
        // msgRes doubles as the request code, so each message gets its own PendingIntent. ONE_SHOT
        // makes it usable only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, msgRes, i,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context,
                        NotificationHelper.ChannelType.PERM_CHANNEL.getChannelId())
                        .setAutoCancel(true)
                        .setColor(Color.RED)
                        .setSmallIcon(R.drawable.ic_error)
                        .setContentTitle(context.getString(R.string.permission_error))
                        .setTicker(context.getString(msgRes))
                        .setContentIntent(pendingIntent)
                        .setContentText(context.getString(msgRes));
        // With notifications disabled, nothing is shown and nothing is reported, yet
        // hasPermissions still returns false.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            // One notice per message: asking again for the same reason replaces it.
            notificationManager.notify(msgRes, builder.build());
        }
    }

    private static boolean isGranted(Context context, String permission) {
        // Checks this app's own process, not that of any caller.
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
