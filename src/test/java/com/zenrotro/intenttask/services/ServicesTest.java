/*
 * Drives the foreground-app monitor service under Robolectric. Fake packages and usage stats
 * decide which app was used last, and the main looper's clock is advanced to run the service's
 * polls. REQUEST_QUERY broadcasts are counted to see when the service asks the host to re-check
 * the condition. The foreground-app condition is then queried the way a host would, to check what
 * the service recorded. Screen on/off broadcasts and destroying the service show when polling
 * stops and resumes.
 */
package com.zenrotro.intenttask.services;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.zenrotro.intenttask.ui.QueryForegroundApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import intenttask.QueryAppForegroundVerifier;
import locale.LocaleIntents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private static final String REQUEST_QUERY = "com.twofortyfouram.locale.intent.action.REQUEST_QUERY";
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsageStatsManager usage = app.getSystemService(UsageStatsManager.class);

    /**
     * Installs pkg with a label and gives it usage stats covering all time with the given
     * last-used time. In these tests the package with the latest time is the one reported, so
     * com.maps at 200 beats com.old at 100 until com.old is used again at 300.
     */
    private void use(String pkg, String label, long lastUsed) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(lastUsed).build());
    }

    private int requests() {
        int n = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (REQUEST_QUERY.equals(sent.getAction())) {
                // Every request must name QueryForegroundApp in its ACTIVITY extra, so a request
                // naming another activity fails inside the count itself.
                assertEquals(QueryForegroundApp.class.getName(),
                        sent.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
                n++;
            }
        }
        return n;
    }

    private static void wait(int seconds) {
        // Advances the paused main looper's clock, running the service's delayed work that falls
        // due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The host's QUERY_CONDITION for the foreground-app condition; returns {answer, variables}. */
    private Object[] query(String... apps) {
        Intent query = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
                .setPackage(app.getPackageName())
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE",
                        QueryAppForegroundVerifier.create(new ArrayList<>(Arrays.asList(apps))))
                .putExtra(LocaleIntents.EXTRA_HOST_CAPABILITIES, 4);
        Object[] answer = new Object[2];
        app.sendOrderedBroadcast(query, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer[0] = getResultCode();
                answer[1] = getResultExtras(true).getBundle(LocaleIntents.EXTRA_VARIABLES);
            }
        }, null, 18, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    @Test
    public void monitorRecordsTheForegroundAppAndRequestsTheQuery() {
        // Usage access is turned off through app ops. The test expects the service still to start
        // in the foreground and to post notification 3, whose tap opens the usage access settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        use("com.old", "Old", 100);
        use("com.maps", "Maps", 200);
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<MonitorAppService> monitor = Robolectric.buildService(MonitorAppService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(monitor.get()).getLastForegroundNotification());
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(notice.contentIntent).getSavedIntent().getAction());

        int before = requests();
        // Within 5 s the first poll finds com.maps and sends one request. The condition then holds
        // for com.maps, with its package and label as variables.
        wait(5);
        assertEquals(before + 1, requests());
        Object[] answer = query("com.maps");
        assertEquals(16, answer[0]);
        assertEquals("com.maps", ((Bundle) answer[1]).getString("%itapppkg"));
        assertEquals("Maps", ((Bundle) answer[1]).getString("%itappname"));
        assertEquals(17, query("com.old")[0]);

        // the same app again asks nothing; nothing is polled while the screen is off
        wait(5);
        assertEquals(before + 1, requests());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        use("com.old", "Old", 300);
        wait(10);
        assertEquals(before + 1, requests());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        wait(5);
        assertEquals(before + 2, requests());
        assertEquals(16, query("com.old")[0]);
    }

    @Test
    public void monitorStoppedWhileTheScreenIsOffStaysStopped() {
        use("com.maps", "Maps", 200);
        ServiceController<MonitorAppService> monitor = Robolectric.buildService(MonitorAppService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        wait(1);
        // Destroying the service while the screen is off must leave nothing to restart: neither
        // screen on nor a new polling time of 2 s brings requests back within 10 s.
        monitor.destroy();
        int before = requests();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        wait(10);
        assertEquals(before, requests());
        // nor when the polling time is changed afterwards
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("foreground_polling_time", 2).commit();
        wait(10);
        assertEquals(before, requests());
    }
}
