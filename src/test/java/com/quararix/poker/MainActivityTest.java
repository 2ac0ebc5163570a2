/*
 * Robolectric tests of the MainActivity entry points that the native client calls and of the
 * callbacks the activity sends back. Each test starts from NativeClient.start() or reset(), so the
 * bridge's ready flag and its pending queue are cleared. Native calls are checked by name and
 * arguments through NativeCalls. Several tests follow the same rule: events that happen before
 * onPokerLibraryLoaded are held and delivered after it.
 */
package com.quararix.poker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.Rational;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import nativeclient.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void callsWaitForTheLibraryThenRunInOrderOnTheMainThread() throws Exception {
        MainActivity activity = NativeClient.start();
        List<String> ran = new ArrayList<>();
        JavaToCppCalls.runWhenReady(() -> ran.add("a"));
        Thread worker = new Thread(() -> JavaToCppCalls.runWhenReady(
                () -> ran.add("b on main " + (Looper.myLooper() == getMainLooper()))));
        worker.start();
        worker.join();
        // Idling the main looper runs anything that was posted, showing that nothing runs while
        // the library is not loaded.
        shadowOf(getMainLooper()).idle();
        assertTrue(ran.isEmpty());

        // Loading runs the held calls in the order they were submitted: "a" before the worker's
        // "b".
        activity.onPokerLibraryLoaded();
        assertEquals(Arrays.asList("a", "b on main true"), ran);
        JavaToCppCalls.runWhenReady(() -> ran.add("c"));
        assertEquals("c", ran.get(2));
    }

    @Test
    public void tappedNotificationReachesTheClientOnColdAndWarmStart() throws Exception {
        // reset only, because this test builds the activity itself with a payload in its intent.
        NativeClient.reset();
        Intent cold = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("notification", "cold");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, cold).setup().get();
        assertTrue(NativeCalls.named("pushNotificationOpened").isEmpty());
        // A cold-start tap is reported only after onClientConfigured, not when the activity is
        // created.
        activity.onClientConfigured();
        assertEquals(1, NativeCalls.named("pushNotificationOpened").size());

        activity.onPokerLibraryLoaded();
        // With the library loaded, a warm-start tap through onNewIntent is reported at once.
        activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("notification", "warm"));
        assertEquals(2, NativeCalls.named("pushNotificationOpened").size());
        NotificationDelegate delegate = activity.getNotificationDelegate();
        assertEquals(Arrays.asList("cold", "warm"), delegate.getAllOpenedPushNotification());
        assertTrue(delegate.getAllOpenedPushNotification().isEmpty());
    }

    @Test
    public void insetsChangeReachesTheClientOnceReady() throws Exception {
        MainActivity activity = NativeClient.start();
        // The idle runs any posted inset dispatch; it still must not reach the client before the
        // library loads.
        shadowOf(getMainLooper()).idle();
        assertTrue(NativeCalls.named("safeAreaChanged").isEmpty());
        activity.onPokerLibraryLoaded();
        // Loading sends exactly one initial safe area.
        assertEquals(1, NativeCalls.named("safeAreaChanged").size());

        // Cleared so that only the calls from the dispatches below are counted.
        NativeCalls.clear();
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 80, 0, 0)).build();
        ViewCompat.dispatchApplyWindowInsets(activity.getWindow().getDecorView(), insets);
        // The same insets dispatched twice must produce only one safeAreaChanged.
        ViewCompat.dispatchApplyWindowInsets(activity.getWindow().getDecorView(), insets);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, NativeCalls.named("safeAreaChanged").size());
        assertArrayEquals(new int[4], activity.getActivitySafeArea());
    }

    @Test
    @Config(qualifiers = "w3200dp-h1080dp-mdpi")
    public void pictureInPictureFollowsTheDeviceAndReachesTheClient() throws Exception {
        MainActivity activity = NativeClient.start();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        activity.enablePictureInPictureModeNative(true);
        // Without the picture-in-picture feature, enabling it leaves auto-enter off.
        assertFalse(activity.buildPictureInPictureParams().isAutoEnterEnabled());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        activity.enablePictureInPictureModeNative(true);
        PictureInPictureParams params = activity.buildPictureInPictureParams();
        assertTrue(params.isAutoEnterEnabled());
        assertEquals(new Rational(239, 100), params.getAspectRatio());
        // The hint keeps the full height, 1080, and the width 1080 × 2.39 ≈ 2581, centred as (3200
        // − 2581) / 2 ≈ 309, so the rectangle ends at 309 + 2581 = 2890.
        assertEquals(new Rect(309, 0, 2890, 1080), params.getSourceRectHint());

        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertTrue(NativeCalls.named("setPictureInPicture").isEmpty());
        // Qt's private application state field is read directly; the mode change is expected to
        // set it to 4.
        assertEquals(4, NativeClient.field(Class.forName("org.qtproject.qt.android.QtNative"), "m_applicationState").getInt(null));
        activity.onPokerLibraryLoaded();
        // After loading, the held true is delivered first and then this false, in order.
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertEquals("[setPictureInPicture[true], setPictureInPicture[false]]",
                NativeCalls.named("setPictureInPicture").toString());
    }

    @Test
    public void shareTargetsTheFirstInstalledPackage() throws Exception {
        MainActivity activity = NativeClient.start();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "org.telegram";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        shadowOf(activity.getPackageManager()).installPackage(installed);

        // The first listed package that is installed wins, and WhatsApp is skipped.
        assertEquals("org.telegram", sharedPackage(activity, "com.whatsapp;org.telegram"));
        // When none of the listed packages is installed, the first name listed is used.
        assertEquals("com.whatsapp", sharedPackage(activity, "com.whatsapp;com.viber"));
        // ";" lists only empty names, so the send intent targets no package.
        assertNull(sharedPackage(activity, ";"));
    }

    private static String sharedPackage(MainActivity activity, String packages) {
        activity.share("join my table", packages);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("join my table", send.getStringExtra(Intent.EXTRA_TEXT));
        return send.getPackage();
    }

    @Test
    public void installApkOpensTheInstallerThroughTheFileProvider() throws Exception {
        MainActivity activity = NativeClient.start();
        File apk = new File(activity.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {1, 2});
        activity.installApk(apk.getPath());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The file under getFilesDir is served through the app's FileProvider authority with the
        // files root prefix.
        assertEquals("content://poker.vanillapoker.mobile.fileprovider/files/update.apk", install.getData().toString());
        // assertEquals, not a bit test: the install intent carries the read grant and no other
        // flag.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());

        // A path that does not exist starts no installer.
        activity.installApk(new File(activity.getFilesDir(), "missing.apk").getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void foregroundScreenshotCoversTheContentUntilHidden() throws Exception {
        MainActivity activity = NativeClient.start();
        File image = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FrameLayout content = activity.findViewById(android.R.id.content);
        int children = content.getChildCount();

        activity.showForegroundScreenshot(image.getPath());
        assertEquals(children + 1, content.getChildCount());
        assertNotNull(((ImageView) content.getChildAt(children)).getDrawable());
        // The screenshot file is deleted once it has been loaded into the overlay.
        assertFalse(image.exists());
        activity.hideForegroundScreenshot();
        assertEquals(children, content.getChildCount());
    }

    @Test
    public void displayNameComesFromTheContentUri() throws Exception {
        MainActivity activity = NativeClient.start();
        File file = new File(activity.getFilesDir(), "avatar.png");
        Files.write(file.toPath(), new byte[] {1});
        assertEquals("avatar.png", activity.getDisplayNameFromUri(
                Uri.parse("content://poker.vanillapoker.mobile.fileprovider/files/avatar.png")));
        // An unknown authority yields an empty string, not null.
        assertEquals("", activity.getDisplayNameFromUri(Uri.parse("content://nobody/none")));
    }

    @Test
    public void exportLogsCopiesTheLogsFolderToDownloads() throws Exception {
        MainActivity activity = NativeClient.start();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        activity.exportLogs();
        // With no logs folder, nothing is inserted and no toast is shown.
        assertTrue(resolver.getInsertStatements().isEmpty());
        assertNull(ShadowToast.getLatestToast());

        File logs = new File(activity.getFilesDir(), "logs");
        logs.mkdirs();
        Files.write(new File(logs, "a.log").toPath(), "one".getBytes());
        Files.write(new File(logs, "b.log").toPath(), "two".getBytes());
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        // One stream for each expected Download entry, so the copied bytes can be read back.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), first);
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "2"), second);
        activity.exportLogs();

        assertEquals(2, resolver.getInsertStatements().size());
        assertEquals("Download/Poker Logs", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Compared as sets because the order in which a directory lists its files is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("one", "two")),
                new HashSet<>(Arrays.asList(first.toString(), second.toString())));
        assertEquals("All files have been copied successfully!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceQueriesAnswerFromTheConfiguration() throws Exception {
        MainActivity activity = NativeClient.start();
        assertEquals(0, activity.getIsTablet());
        // Adding the large screen qualifier flips getIsTablet from 0 to 1.
        RuntimeEnvironment.setQualifiers("+large");
        assertEquals(1, activity.getIsTablet());

        activity.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // getScreenOrientation answers from the current configuration, which the landscape request
        // does not change here.
        assertEquals(Configuration.ORIENTATION_PORTRAIT, activity.getScreenOrientation());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", activity.getAndroidID());
    }

    @Test
    public void postNotificationsIsAskedOnlyWhileNotGranted() throws Exception {
        MainActivity activity = NativeClient.start();
        activity.getActivityPermissionDelegate().askPostNotificationsPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission request uses request code 10.
        assertEquals(10, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        // A second activity whose permission is then granted.
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(granted).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        granted.getActivityPermissionDelegate().askPostNotificationsPermission();
        // When the permission is already granted, no request is made at all.
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void onlyDebugLogsStayOutOfTheNativeLogger() throws Exception {
        NativeClient.reset();
        JavaToCppCalls.logInfo("Table", "info");
        JavaToCppCalls.logWarn("Table", "warn");
        JavaToCppCalls.logErro("Table", "error");
        JavaToCppCalls.logDebg("Table", "debug");
        // The debug call is missing from the native calls: only info, warn and error go through.
        assertEquals(Arrays.asList("logInfoNative", "logWarnNative", "logErroNative"), NativeClient.callNames());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Table");
        assertEquals(4, logs.size());
        // All four still reach the Android log, and the fourth has DEBUG priority.
        assertEquals(Log.DEBUG, logs.get(3).type);
    }
}
