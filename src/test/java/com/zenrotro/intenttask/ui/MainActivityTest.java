/*
 * Tests MainActivity's first-run chain, in which each step starts only after the one before it:
 * the notification permission, then the battery-optimization exemption request, then a message
 * about the overlay permission with a don't-show-again box that leads to the overlay settings.
 * recreate checks that rebuilding the activity between steps asks for nothing again. launchQuietly
 * sets every precondition in advance, so a launch shows nothing.
 */
package com.zenrotro.intenttask.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;

import com.zenrotro.intenttask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher entry and its first-run flow. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the activity as the launcher does. */
    static ActivityController<MainActivity> launch() {
        // Explicit MAIN and LAUNCHER intent, the same shape a home screen sends for the app icon.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * getNextStartedActivity consumes the queue, so the null check means the rebuilt activity
     * started nothing new and asked for no permission.
     */
    private void recreate(ActivityController<MainActivity> c) {
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(c.get()).getLastRequestedPermission());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void firstRunAsksNotificationsThenBatteryThenOverlayAndNotAgainAfterRestart() {
        ActivityController<MainActivity> c = launch();
        PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
        // Robolectric records the permission request both as the last request and as a started
        // ACTION_REQUEST_PERMISSIONS activity; the null check after that shows that nothing else
        // was started with it.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The grant comes before the result is delivered, so a later permission check also sees it
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent battery = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());

        // The activity is rebuilt before the battery result comes back, so the next step must work
        // from the new instance.
        recreate(c);
        // A cancelled exemption request still leads on to the overlay message.
        shadowOf(c.get()).receiveResult(battery, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("dont_show_again_overlay_perm", false));
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());

        recreate(c);
        // The latest dialog is still the same object, so the recreated activity did not build the
        // message again.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Launches with notifications granted, the battery exemption held and the message declined. */
    public static MainActivity launchQuietly() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permission, marks the battery exemption as held, and commits the preference
        // synchronously so it is stored before the launch reads it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("dont_show_again_overlay_perm", true).commit();
        return launch().get();
    }

    @Test
    public void nothingIsAskedWhenGrantedExemptAndMessageDeclined() {
        assertNull(shadowOf(launchQuietly()).getLastRequestedPermission());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
