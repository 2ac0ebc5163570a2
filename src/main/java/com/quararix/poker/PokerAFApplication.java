/*
 * Starts the attribution SDK when the application is created and routes its conversion outcome,
 * either a map of values or an error message, to one static callback. Each outcome is wrapped as a
 * Consumer and passed to deliver, which runs it on the callback at once or parks it until
 * setResultCallback supplies one. deliver and setResultCallback synchronize on the class, so an
 * outcome arriving on another thread cannot fall between the null check and the store. Only the
 * most recent undelivered outcome is kept.
 */
package com.quararix.poker;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import poker.vanillapoker.mobile.R;

/**
 * Starts AppsFlyer. AppsFlyerDelegate reaches the static methods through reflection. A conversion
 * result that arrives before the callback is set is kept and handed to it when it is set.
 */
public class PokerAFApplication extends PokerApplication {
    /**
     * Set in onCreate and used as the Context in getAppsFlyerId, so that method needs onCreate to
     * have run first.
     */
    private static PokerAFApplication m_instance;
    private static AppsFlyerDelegate.AppsflyerCallback m_resultCallback;
    private static Consumer<AppsFlyerDelegate.AppsflyerCallback> m_pendingResult;

    @Override
    public void onCreate() {
        super.onCreate();
        m_instance = this;

        AppsFlyerLib.getInstance().init(getString(R.string.af_dev_key), new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // String.valueOf turns each value into text, a null value into "null", and a
                // Boolean false into "false", so the callback gets a plain String map.
                final Map<String, String> resultMap = new HashMap<>();
                for (Map.Entry<String, Object> entry : conversionData.entrySet()) {
                    resultMap.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
                deliver(callback -> callback.onConversionDataSuccess(resultMap));
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                deliver(callback -> callback.onConversionDataFail(errorMessage));
            }
        }, this);
        AppsFlyerLib.getInstance().start(this);
    }

    private static synchronized void deliver(Consumer<AppsFlyerDelegate.AppsflyerCallback> result) {
        if (m_resultCallback != null) {
            result.accept(m_resultCallback);
        } else {
            // A second outcome before any callback overwrites the first one.
            m_pendingResult = result;
        }
    }

    public static String getAppsFlyerId() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(m_instance);
    }

    public static void setCustomerUserId(String userId) {
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
    }

    public static synchronized void setResultCallback(AppsFlyerDelegate.AppsflyerCallback callback) {
        m_resultCallback = callback;

        // Setting null keeps the parked outcome; a non-null callback runs it once, and clearing
        // the slot stops a second callback from getting it again.
        if (callback != null && m_pendingResult != null) {
            m_pendingResult.accept(callback);
            m_pendingResult = null;
        }
    }
}
