/*
 * Bridges Java and native code: native methods pass strings, tokens and events to the native side,
 * and runWhenReady holds main-thread work until setReady is called. The logging helpers fall back
 * to logcat when their native method is not linked.
 */
package com.quararix.poker;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Map;

public class JavaToCppCalls {

    private static volatile boolean m_isReady = false;
    /**
     * Holds work queued before setReady. runWhenReady adds to it only on the main thread, and it
     * is null after the drain.
     */
    static ArrayDeque<Runnable> m_pending = new ArrayDeque<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static boolean isReady() { return m_isReady; }

    public static void setReady() {
        m_isReady = true; // flip first, then drain
        // Because the flag is already set, a queued runnable that calls runWhenReady on the main
        // thread runs its work at once instead of adding to the queue being drained.
        for (Runnable r : m_pending) r.run();
        m_pending = null;
    }

    public static void runWhenReady(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (isReady()) r.run();
            else m_pending.addLast(r);
            return;
        }
        // From another thread, work is always posted to the main thread. If not yet ready, the
        // repost checks again there and queues the work, e.g. a background call made before
        // setReady ends up in m_pending.
        if (isReady()) {
            MAIN.post(r);
            return;
        }
        MAIN.post(() -> runWhenReady(r));
    }

    public static native String qsNls(String id);

    public static native void deviceTokenReceived(String token);

    public static native void pushNotificationOpened();

    public static native void setAppsFlyerConversionData(Map<String, String> conversionData);

    public static native void safeAreaChanged();

    public static native void setPictureInPicture(boolean on);

    public static void logDebg(String tag, String msg) {
        Log.d(tag, msg);
    }

    private static native void logInfoNative(String tag, String msg);
    public static void logInfo(String tag, String msg) {
        try {
            logInfoNative(tag, msg);
        } catch (UnsatisfiedLinkError ex) {
            Log.i(tag, msg);
        }
    }

    private static native void logWarnNative(String tag, String msg);
    public static void logWarn(String tag, String msg) {
        try {
            logWarnNative(tag, msg);
        } catch (UnsatisfiedLinkError ex) {
            Log.w(tag, msg);
        }
    }

    private static native void logErroNative(String tag, String msg);
    public static void logErro(String tag, String msg) {
        try {
            logErroNative(tag, msg);
        } catch (UnsatisfiedLinkError ex) {
            Log.e(tag, msg);
        }
    }

    public static native void webViewLinkClicked(int id, String link);

    public static native void webViewLoadingStarted(int id);

    public static native void webViewLoadingFinished(int id, boolean ok);

    public static native void webViewWindowCloseRequested(int id);

    public static final String PokerViewsSnapshotsDir = "pokerViewsSnapshots/";

    public static final String WebViewSnapshotFilePrefix = "webView";

    public static native void webViewSnapshotCreated(int id, Bitmap bitmap);
}
