/*
 * Robolectric tests that drive the attribution and crash-report delegates through MainActivity.
 * They check what reaches the native side, as recorded by NativeCalls, and what the SDK objects
 * hold, read through their private fields with NativeClient.field. The first test shows that a
 * conversion result is held until the library loads and then delivered, that a later failure is
 * logged natively, that the ID is stable, and that the customer user ID reaches the SDK. The
 * second test checks that each typed custom key keeps its Java type.
 */
package com.quararix.poker;

import static com.quararix.poker.NativeClient.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

import nativeclient.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttributionAndCrashReportsTest {

    @Test
    public void attributionReachesTheClientOnceTheLibraryIsLoaded() throws Exception {
        MainActivity activity = NativeClient.start();
        // A new process: no callback yet; AppsFlyer reports this start before the library is loaded.
        field(PokerAFApplication.class, "m_resultCallback").set(null, null);
        AppsFlyerLib.getInstance().start(activity.getApplication());
        assertTrue(NativeCalls.named("setAppsFlyerConversionData").isEmpty());

        // Loading the library flushes the parked result. Its values arrive as strings, so
        // is_first_launch is "false" and not a Boolean.
        activity.onPokerLibraryLoaded();
        Map<String, String> expected = new HashMap<>();
        expected.put("af_status", "Organic");
        expected.put("is_first_launch", "false");
        assertEquals(expected, NativeCalls.named("setAppsFlyerConversionData").get(0).args[0]);

        // The listener is taken from the SDK's private field to send a later failure. The callback
        // is set by now, so the failure goes out at once and is logged as an error under the
        // PokerAFApplication tag.
        AppsFlyerConversionListener sdkListener = (AppsFlyerConversionListener) field(AppsFlyerLib.class, "m_listener").get(AppsFlyerLib.getInstance());
        sdkListener.onConversionDataFail("timeout");
        assertEquals("logErroNative[PokerAFApplication, Conversion Data Fail: timeout]", NativeCalls.named("logErroNative").get(0).toString());

        AppsFlyerDelegate delegate = activity.getAppsFlyerDelegate();
        assertNotNull(delegate.getAppsFlyerId());
        assertEquals(delegate.getAppsFlyerId(), delegate.getAppsFlyerId());
        delegate.setAppsFlyerCustomerUserId("player-42");
        assertEquals("player-42", field(AppsFlyerLib.class, "m_customerUserId").get(AppsFlyerLib.getInstance()));
    }

    @Test
    public void crashReportsReachCrashlyticsWithTheirTypes() throws Exception {
        CrashlyticsDelegate delegate = NativeClient.start().getCrashlyticsDelegate();
        delegate.crashlyticsLog(4, "Table", "hand started");
        delegate.crashlyticsSetBool("vip", true);
        delegate.crashlyticsSetInt("table", 7);
        delegate.crashlyticsSetDouble("stack", 12.5);
        delegate.crashlyticsSetFloat("ratio", 0.5f);
        delegate.crashlyticsSetString("room", "A");

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Only the end of the log entry is checked, so whatever the delegate puts in front of the
        // message is not pinned down.
        assertTrue(field(FirebaseCrashlytics.class, "m_logs").get(crashlytics).toString().endsWith("hand started]"));
        Map<String, Object> expected = new HashMap<>();
        expected.put("vip", true);
        expected.put("table", 7);
        expected.put("stack", 12.5);
        // 0.5f stays a Float and 7 an Integer, so map equality fails if a setter widens or
        // converts its value.
        expected.put("ratio", 0.5f);
        expected.put("room", "A");
        assertEquals(expected, field(FirebaseCrashlytics.class, "m_customKeys").get(crashlytics));
    }
}
