/*
 * Runs the poker client's main Android activity and connects it to native code through
 * JavaToCppCalls. It creates the delegates and exposes helpers that native code calls for the safe
 * area, device info, sharing, APK install, screenshot overlays and picture-in-picture. A
 * notification payload in the launch intent is saved to SharedPreferences before super.onCreate
 * and replayed into NotificationDelegate once that delegate exists. Payloads from later intents go
 * straight to the delegate and also signal native code. Inset changes pass through a main-looper
 * handler, which calls the native safe-area callback only when the insets differ from the last
 * ones.
 */
package com.quararix.poker;

import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.quararix.poker.WebView.WebViewProxyManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import poker.vanillapoker.mobile.R;

public class MainActivity extends PokerActivity
{
    private static final String TAG = "MainActivity";

    public static final int MY_PERMISSIONS_ACCESS_COARSE_LOCATION = 124;

    private static final String NOTIFICATION_EXTRA = "notification";
    private static final String NOTIFICATION_PREFS = "pending_notification";
    private static final String NOTIFICATION_PREFS_KEY = "payload";

    protected ActivityPermissionDelegate m_activityPermissionDelegate;

    public ActivityPermissionDelegate getActivityPermissionDelegate() { return m_activityPermissionDelegate; }

    protected CrashlyticsDelegate m_crashlyticsDelegate;

    public CrashlyticsDelegate getCrashlyticsDelegate() { return m_crashlyticsDelegate; }

    protected NotificationDelegate m_notificationDelegate;

    public NotificationDelegate getNotificationDelegate() { return m_notificationDelegate; }

    protected AppsFlyerDelegate m_appsflyerDelegate;

    public AppsFlyerDelegate getAppsFlyerDelegate() { return m_appsflyerDelegate; }

    private ImageView m_foregroundScreenshot;

    private boolean m_isPipAllowed = false;

    /**
     * Created lazily by getProxyManager; volatile so the double-checked locking there publishes a
     * fully constructed manager to other threads.
     */
    protected volatile WebViewProxyManager m_webViewProxyManager;

    public WebViewProxyManager getProxyManager() {

        if (m_webViewProxyManager == null) {
            // The second null check under the lock stops two racing threads from each creating a
            // manager; the lock is the class object, so every activity instance shares it.
            synchronized (WebViewProxyManager.class) {
                if (m_webViewProxyManager == null) {
                    m_webViewProxyManager = new WebViewProxyManager(this);
                }
            }
        }

        return m_webViewProxyManager;
    }

    private FileChooser m_fileChooser = null;
    public FileChooser getFileChooser()
    {
        return m_fileChooser;
    }

    /**
     * The activity holds at most one chooser: a previous one is closed before it is replaced, and
     * passing null just closes and drops the current one.
     */
    public void setFileChooser(FileChooser fileChooser) {
        if (m_fileChooser != null) {
            m_fileChooser.close();
        }

        m_fileChooser = fileChooser;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Runs before super.onCreate so the notification extra is saved and removed from the
        // launch intent before the base class handles it; the delegate that will receive it does
        // not exist yet.
        stashNotificationExtra(getIntent());
        super.onCreate(savedInstanceState);

        setTheme(R.style.AppTheme);

        m_isPipAllowed = false;
        m_activityPermissionDelegate = new ActivityPermissionDelegate(this);
        m_crashlyticsDelegate = new CrashlyticsDelegate();
        m_notificationDelegate = new NotificationDelegate(this);
        m_appsflyerDelegate = new AppsFlyerDelegate(this);

        // Replays the stashed payload without notifying native code; onClientConfigured later sees
        // it through notificationCount and reports it then.
        consumeStashedNotification(false);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Keep screen non-sleeping while the poker is running
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), new OnApplyWindowInsetsListener()
        {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(final View view, final WindowInsetsCompat windowInsets)
            {

                // Notify about the insets change through the main-thread handler
                Message message = new Message();
                message.what = 0;
                // A copy is posted so the handler compares a stable snapshot with the previous
                // one, and the original insets are returned unconsumed so child views still
                // receive them.
                message.obj = new WindowInsetsCompat(windowInsets);
                insetsChangeNotifyHandler.sendMessage(message);

                return windowInsets;
            }
        });
    }

    /**
     * Returns display-cutout insets only, in pixels, as {left, top, right, bottom}, without system
     * bars; an 80 px top notch gives {0, 80, 0, 0}, and a window with no root insets yet gives all
     * zeros.
     */
    public int[] getActivitySafeArea()
    {
        int[] safeArea = new int[4];

        View decor = getWindow().getDecorView();
        WindowInsetsCompat windowInsetsCompat = ViewCompat.getRootWindowInsets(decor);
        if (windowInsetsCompat == null)
        {
            // No insets available, report an empty safe area
            return safeArea;
        }

        Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.displayCutout());

        safeArea[0] = insets.left;
        safeArea[1] = insets.top;
        safeArea[2] = insets.right;
        safeArea[3] = insets.bottom;

        return safeArea;
    }

    /**
     * Receives only the messages posted by the insets listener, on the main thread, so
     * m_prevInsets needs no locking; identical insets are dropped, and the native safe-area
     * callback is deferred through runWhenReady.
     */
    protected Handler insetsChangeNotifyHandler = new Handler(Looper.getMainLooper())
    {
        public WindowInsetsCompat m_prevInsets;

        @Override
        public void handleMessage(Message message)
        {
            if (message.obj == null)
                return;

            try
            {
                WindowInsetsCompat windowInsetsCompat = (WindowInsetsCompat) message.obj;

                if ((m_prevInsets == null) || (!m_prevInsets.equals(windowInsetsCompat)))
                {
                    m_prevInsets = windowInsetsCompat;
                    JavaToCppCalls.runWhenReady(JavaToCppCalls::safeAreaChanged);
                }

            }
            catch(final UnsatisfiedLinkError ex)
            {
                // Ignore
            }
        }
    };

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // The payload is read before the base class or setIntent sees the intent; unlike the
        // launch path it is applied with notifyOpened true because the activity is already
        // running.
        final String payload = intent != null ? intent.getStringExtra(NOTIFICATION_EXTRA) : null;

        super.onNewIntent(intent);

        // Makes later getIntent calls return this newest intent instead of the original launch
        // intent.
        if (intent != null)
            setIntent(intent);

        applyNotificationPayload(payload, true);
    }

    private void stashNotificationExtra(Intent intent) {
        if (intent == null)
            return;

        final String payload = intent.getStringExtra(NOTIFICATION_EXTRA);

        if (payload == null)
            return;

        // commit writes synchronously, so the payload is stored before onCreate continues; only
        // one key is used, so a second payload stored before consumption overwrites the first.
        SharedPreferences prefs = getSharedPreferences(NOTIFICATION_PREFS, MODE_PRIVATE);
        prefs.edit().putString(NOTIFICATION_PREFS_KEY, payload).commit();

        // remove so that the payload is not applied again from the intent
        intent.removeExtra(NOTIFICATION_EXTRA);
    }

    /**
     * Deletes the stored payload before applying it, so it is applied at most once; does nothing
     * when nothing is stored.
     */
    private void consumeStashedNotification(boolean notifyOpened) {
        SharedPreferences prefs = getSharedPreferences(NOTIFICATION_PREFS, MODE_PRIVATE);
        final String payload = prefs.getString(NOTIFICATION_PREFS_KEY, null);

        if (payload == null)
            return;

        prefs.edit().remove(NOTIFICATION_PREFS_KEY).commit();
        applyNotificationPayload(payload, notifyOpened);
    }

    /**
     * Queues the payload in the delegate and, when asked, tells native code that a notification
     * was opened; a null payload, or a delegate not yet created, makes this a no-op.
     */
    private void applyNotificationPayload(final String payload, boolean notifyOpened) {
        if (payload == null
                || m_notificationDelegate == null) {
            return;
        }

        m_notificationDelegate.addNotification(payload);

        if (notifyOpened) {
            JavaToCppCalls.runWhenReady(JavaToCppCalls::pushNotificationOpened);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Returns -1 when the size class is undefined, 1 for large and extra-large screens, and 0 for
     * small and normal ones; the >= test works because the size constants rise with screen size.
     */
    int getIsTablet()
    {
        if ((getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_UNDEFINED)
        {
            // screen size is unknown
            return -1;
        }
        else if ((getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            return 1;
        }

        return 0;
    }

    public int getScreenOrientation()
    {
        return getResources().getConfiguration().orientation;
    }

    public void setScreenOrientation(int orientation)
    {
        // Expects an ActivityInfo.SCREEN_ORIENTATION_* value, which is a different set of
        // constants from the Configuration.ORIENTATION_* value that getScreenOrientation returns.
        setRequestedOrientation(orientation);
    }

    public void installApk(String filePath)
    {
        File file = new File(filePath);

        // A missing file makes the method do nothing.
        if (file.exists())
        {
            // The file must lie under a path configured for the <package>.fileprovider authority,
            // otherwise getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileprovider", file);

            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(uri);
            // The read grant lets the installer open the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    private static final int PICK_IMAGE_REQUEST_CODE = 1;
    private static final int PICK_FILE_REQUEST_CODE = 2;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pending chooser sees the result first; when it reports the result as handled, it is
        // closed and dropped through setFileChooser(null), and the base class is called either
        // way.
        if (m_fileChooser != null) {
            Log.i(TAG, "File chooser is not null, check the result");
            if (m_fileChooser.handleActivityResult(requestCode, resultCode, data)) {
                setFileChooser(null);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The permission delegate consumes results it recognises, and only unhandled ones reach
        // the base class.
        if (m_activityPermissionDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults))
        { }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public String getAndroidID()
    {
        return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void onClientConfigured()
    {
        runOnUiThread(() ->
        {
            // Payloads queued at launch, stashed in onCreate with notifyOpened false, are reported
            // here as one opened event no matter how many there are.
            if(m_notificationDelegate.notificationCount() > 0) {
                JavaToCppCalls.pushNotificationOpened();
            }
        });
    }

    public void onPokerLibraryLoaded()
    {
        runOnUiThread(() ->
        {
            // Both steps run in one UI-thread task, with the bridge marked ready before the
            // conversion-data callback is registered; successful results go to native code, and
            // failures are only logged through it.
            JavaToCppCalls.setReady();

            getAppsFlyerDelegate().setAppsFlyerResultCallback(new AppsFlyerDelegate.AppsflyerCallback()
            {
                @Override
                public void onConversionDataSuccess(Map<String, String> resultMap)
                {
                    JavaToCppCalls.setAppsFlyerConversionData(resultMap);
                }

                @Override
                public void onConversionDataFail(String errorMessage)
                {
                    JavaToCppCalls.logErro("PokerAFApplication", String.format("Conversion Data Fail: %s", errorMessage));
                }
            });
        });
    }

    /**
     * packageNames is a ";"-separated list of package names. The first installed one becomes the
     * share target. If none is installed, the first listed is used anyway.
     */
    public void share(String message, String packageNames)
    {
        boolean shareToAnyApp = false;
        String[] packageNamesArray = new String[1];

        // split drops trailing empty strings, so a list made only of separators, such as ";",
        // gives an empty array and leaves the chooser unrestricted.
        if (!packageNames.isEmpty())
            packageNamesArray = packageNames.split(";");

        if (packageNamesArray.length == 0)
        {
            shareToAnyApp = true;
        }

        String existingPackage = null;
        // The first installed package in list order wins; "a;b;c" with only b and c installed
        // targets b.
        for (String pkg : packageNamesArray)
        {
            if (isPackageExisted(pkg))
            {
                existingPackage = pkg;
                break;
            }
        }

        try
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);

            if (!shareToAnyApp)
            {
                if (existingPackage == null)
                    existingPackage = packageNamesArray[0];

                intent.setPackage(existingPackage);
            }

            startActivity(Intent.createChooser(intent, null));
        }
        catch (ActivityNotFoundException ex)
        {
            // Do nothing, sharing is not available
        }
    }

    boolean isPackageExisted(String targetPackage)
    {
        PackageManager pm = getPackageManager();
        try
        {
            // Existence is decided only by whether NameNotFoundException is thrown; the returned
            // info is not used.
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Blocks the calling thread for up to 5 seconds until the UI thread has swapped in the
     * overlay; the wait result is ignored, so after a timeout the caller continues even if the
     * overlay is not shown yet.
     */
    public void showForegroundScreenshot(String path)
    {
        final Semaphore semaphore = new Semaphore(0);

        runOnUiThread(() ->
        {
            FrameLayout decor = findViewById(android.R.id.content);
            // Any earlier overlay is removed first so that only one screenshot covers the content.
            if (m_foregroundScreenshot != null)
                decor.removeView(m_foregroundScreenshot);

            File image = new File(path);

            if (image.exists())
            {
                View mainLayout = getWindow().getDecorView().getRootView();

                ImageView screenshot = new ImageView(this);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM;
                screenshot.setLayoutParams(params);
                screenshot.setScaleType(ImageView.ScaleType.CENTER_CROP);
                screenshot.setImageBitmap(BitmapFactory.decodeFile(path));

                this.m_foregroundScreenshot = screenshot;

                // Added last to the content FrameLayout, so it draws above the existing views,
                // full width and anchored to the bottom.
                decor.addView(screenshot);

                // The file is deleted once it is decoded; the overlay keeps the bitmap.
                if (!image.delete())
                    Log.w(TAG, "Can not remove file " + path);
            }

            // Released whether or not the file existed, so a missing file does not make the caller
            // wait out the timeout.
            semaphore.release();
        });

        try
        {
            semaphore.tryAcquire(5000, TimeUnit.MILLISECONDS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void hideForegroundScreenshot()
    {
        runOnUiThread(() ->
        {
            // Does nothing when no overlay is shown.
            if (m_foregroundScreenshot == null)
                return;

            FrameLayout decor = findViewById(android.R.id.content);
            decor.removeView(m_foregroundScreenshot);
            m_foregroundScreenshot = null;
        });
    }
    /**
     * Reads DISPLAY_NAME from the first row only; returns an empty string when the query gives no
     * cursor, no rows or no such column.
     */
    public String getDisplayNameFromUri(Uri uri) {
        String result = "";
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if(index > -1)
                {
                    result = cursor.getString(index);

                }
            }
            cursor.close();
        }
        return result;
    }

    public void exportLogs()
    {
        runOnUiThread(() -> LogsExporter.copyLogsToDownloads(MainActivity.this));
    }

   @Override
    protected void onPause() {
        super.onPause();

        // When the pause comes from entering picture-in-picture, the app state is set to 4, the
        // same value onPictureInPictureModeChanged sets, so whichever callback runs first applies
        // it.
        if (isInPictureInPictureMode()) {
            JavaToCppCalls.logInfo(TAG, "It's picture in picture mode, activate app");
            setAppState(4);
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfiguration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfiguration);

        JavaToCppCalls.logInfo(TAG, String.format("PIP mode changed: %b", isInPictureInPictureMode));

        // The mode is forwarded at once when the bridge is ready, and otherwise deferred until it
        // is.
        if (JavaToCppCalls.isReady()) {
            JavaToCppCalls.setPictureInPicture(isInPictureInPictureMode);
        }
        else {
            JavaToCppCalls.runWhenReady(() -> {
                JavaToCppCalls.setPictureInPicture(isInPictureInPictureMode);
            });
        }

        if (isInPictureInPictureMode) {
            setAppState(4);
        }
    }

    @Override
    public void onUserLeaveHint() {
        // Manual entry applies only before Android 12; from Android 12 on, entry is automatic
        // through setAutoEnterEnabled in the params that enablePictureInPictureMode pushes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && isPictureInPictureSupported() && m_isPipAllowed) {
            JavaToCppCalls.logInfo(TAG, "onUserLeaveHint with allowed PIP");
            enterPictureInPictureMode(buildPictureInPictureParams());
        }
    }

    public void enablePictureInPictureModeNative(boolean isAllowed) {
        // Native callers go through this to move the change onto the UI thread.
        runOnUiThread(() -> {
            enablePictureInPictureMode(isAllowed);
        });
    }

    public void enablePictureInPictureMode(boolean isAllowed) {
        // An unsupported device always ends with PIP disallowed, whatever was requested.
        if (!isPictureInPictureSupported()) {
            JavaToCppCalls.logInfo(TAG, "PIP is not supported by the device");
            m_isPipAllowed = false;
            return;
        }

        m_isPipAllowed = isAllowed;
        JavaToCppCalls.logInfo(TAG, String.format("PIP is allowed: %b", isAllowed));

        // From Android 12 the params are pushed right away so that the auto-enter flag follows
        // m_isPipAllowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setPictureInPictureParams(buildPictureInPictureParams());
        }
    }

    /**
     * Takes the full display size, clamps its ratio and centres a source rect of that ratio. For
     * example, 2400x1080 gives 2.22, which is kept as 2400/1080 with the whole screen as the hint;
     * 3200x1080 gives 2.96, which is clamped to 239/100 with a 2581 px wide hint from x 309 to
     * 2890.
     */
    public PictureInPictureParams buildPictureInPictureParams() {
        final int fullWidth = getResources().getDisplayMetrics().widthPixels;
        final int fullHeight = getResources().getDisplayMetrics().heightPixels;
        final Rational ratio = clampPipAspectRatio(fullWidth, fullHeight);
        final Rect sourceRect = buildSourceRectForRatio(fullWidth, fullHeight, ratio);

        PictureInPictureParams.Builder params = new PictureInPictureParams.Builder().setAspectRatio(ratio)
            .setSourceRectHint(sourceRect);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setAutoEnterEnabled(m_isPipAllowed);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            params.setExpandedAspectRatio(ratio);
        }

        return params.build();
    }

    public boolean isPictureInPictureSupported() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    private static Rational clampPipAspectRatio(int width, int height) {
        // Non-positive sizes fall back to 16:9 instead of dividing by zero.
        if (width <= 0 || height <= 0) {
            JavaToCppCalls.logWarn(TAG, String.format("Invalid dimensions for PIP aspect ratio: %dx%d", width, height));
            return new Rational(16, 9);
        }

        final float ratio = (float) width / height;
        if (Float.isNaN(ratio) || Float.isInfinite(ratio)) {
            JavaToCppCalls.logWarn(TAG, String.format("Invalid aspect ratio for PIP: %f, using default 16:9", ratio));
            return new Rational(16, 9);
        }

        // Android PIP aspect ratio must be between 1:2.39 and 2.39:1.
        if (ratio > 2.39F) {
            JavaToCppCalls.logWarn(TAG, String.format("Aspect ratio for PIP is too wide: %f, clamping to %f", ratio, 2.39F));
            return new Rational(239, 100);
        }
        // 0.41841003 is 100/239, the 1:2.39 lower bound; the clamps return exact fractions rather
        // than float-derived ones.
        if (ratio < 0.41841003F) {
            JavaToCppCalls.logWarn(TAG, String.format("Aspect ratio for PIP is too tall: %f, clamping to %f", ratio, 0.41841003F));
            return new Rational(100, 239);
        }

        return new Rational(width, height);
    }

    /**
     * Centres a rect of the target ratio inside width x height: a wider source is trimmed left and
     * right, a taller one top and bottom, and an equal ratio keeps the whole area.
     */
    private static Rect buildSourceRectForRatio(int width, int height, Rational ratio) {
        if (width <= 0 || height <= 0) {
            // Non-positive sizes get a 1x1 rect at the origin.
            return new Rect(0, 0, 1, 1);
        }

        int left = 0;
        int top = 0;
        int right = width;
        int bottom = height;
        final float targetRatio = ratio.floatValue();
        final float sourceRatio = (float) width / height;

        if (sourceRatio > targetRatio) {
            final int targetWidth = Math.round(height * targetRatio);
            left = (width - targetWidth) / 2;
            right = left + targetWidth;
        } else if (sourceRatio < targetRatio) {
            final int targetHeight = Math.round(width / targetRatio);
            top = (height - targetHeight) / 2;
            bottom = top + targetHeight;
        }

        // Rounding can collapse a side to zero, so this keeps the rect at least 1 px wide and
        // tall.
        if (right <= left) {
            right = left + 1;
        }
        if (bottom <= top) {
            bottom = top + 1;
        }

        return new Rect(left, top, right, bottom);
    }

    void setTemporaryImagePath(String path) {
    }

}
