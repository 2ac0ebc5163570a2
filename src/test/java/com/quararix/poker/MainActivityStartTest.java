/*
 * Resolves the package's launcher intent, adds a notification payload to it and runs MainActivity
 * through setup(), which covers create, start, resume and making the window visible. It then
 * checks the theme, the window flags and colours, the system-bar behaviour, the delegates, and the
 * handling of the launch payload. The println lines only print progress to the console.
 */
package com.quararix.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import poker.vanillapoker.mobile.R;

/** Starts the app as its launcher entry does; the README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void launcherStartsMainActivityWithItsSetUp() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("manifest has a launcher entry", launch);
        launch.putExtra("notification", "{\"table\":7}");

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // The channel exists before any activity is built, so the application object made it at
        // process start.
        assertNotNull(notificationManager.getNotificationChannel(NotificationFactory.DEFAULT_CHANNEL_ID));
        System.out.println("PokerApplication created channel " + NotificationFactory.DEFAULT_CHANNEL_ID);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        System.out.println("Started " + launch.getComponent().getClassName());

        assertEquals(R.style.AppTheme, (int) org.robolectric.Shadows.shadowOf(activity).callGetThemeResId());
        // flags packs many bits, so only FLAG_KEEP_SCREEN_ON is tested.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // 0 is a fully transparent status-bar colour.
        assertEquals(0, activity.getWindow().getStatusBarColor());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
        assertNotNull(activity.getActivityPermissionDelegate());
        assertNotNull(activity.getCrashlyticsDelegate());
        assertNotNull(activity.getAppsFlyerDelegate());
        assertNull(activity.getIntent().getStringExtra("notification"));
        assertEquals(1, activity.getNotificationDelegate().notificationCount());
        System.out.println("Pending notification payloads: " + activity.getNotificationDelegate().notificationCount());
    }
}
