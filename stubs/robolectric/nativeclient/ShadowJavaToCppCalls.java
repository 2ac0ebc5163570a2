// Stand-in for the native Qt client's side of JavaToCppCalls: records each call; the log methods
// write to android.util.Log (the native logger's stand-in) and qsNls answers its id.
package nativeclient;

import android.graphics.Bitmap;
import android.util.Log;

import com.quararix.poker.JavaToCppCalls;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JavaToCppCalls.class)
public class ShadowJavaToCppCalls {

    @Implementation
    protected static String qsNls(String id) {
        NativeCalls.record("qsNls", id);
        // Answers the id unchanged rather than any text looked up for it.
        return id;
    }

    @Implementation
    protected static void deviceTokenReceived(String token) {
        NativeCalls.record("deviceTokenReceived", token);
    }

    @Implementation
    protected static void pushNotificationOpened() {
        NativeCalls.record("pushNotificationOpened");
    }

    @Implementation
    protected static void setAppsFlyerConversionData(Map<String, String> conversionData) {
        NativeCalls.record("setAppsFlyerConversionData", conversionData);
    }

    @Implementation
    protected static void safeAreaChanged() {
        NativeCalls.record("safeAreaChanged");
    }

    @Implementation
    protected static void setPictureInPicture(boolean on) {
        NativeCalls.record("setPictureInPicture", on);
    }

    @Implementation
    protected static void logInfoNative(String tag, String msg) {
        writeLog("logInfoNative", Log.INFO, tag, msg);
    }

    @Implementation
    protected static void logWarnNative(String tag, String msg) {
        writeLog("logWarnNative", Log.WARN, tag, msg);
    }

    @Implementation
    protected static void logErroNative(String tag, String msg) {
        writeLog("logErroNative", Log.ERROR, tag, msg);
    }

    private static void writeLog(String name, int priority, String tag, String msg) {
        NativeCalls.record(name, tag, msg);
        // Besides being recorded, the message goes to android.util.Log, where Robolectric's
        // ShadowLog can read it in tests.
        Log.println(priority, tag, msg);
    }

    @Implementation
    protected static void webViewLinkClicked(int id, String link) {
        NativeCalls.record("webViewLinkClicked", id, link);
    }

    @Implementation
    protected static void webViewLoadingStarted(int id) {
        NativeCalls.record("webViewLoadingStarted", id);
    }

    @Implementation
    protected static void webViewLoadingFinished(int id, boolean ok) {
        NativeCalls.record("webViewLoadingFinished", id, ok);
    }

    @Implementation
    protected static void webViewWindowCloseRequested(int id) {
        NativeCalls.record("webViewWindowCloseRequested", id);
    }

    @Implementation
    protected static void webViewSnapshotCreated(int id, Bitmap bitmap) {
        NativeCalls.record("webViewSnapshotCreated", id, bitmap);
    }
}
