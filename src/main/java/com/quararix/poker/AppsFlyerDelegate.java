/*
 * Reaches AppsFlyer through static methods of PokerAFApplication found by reflection, so this code
 * builds and runs whether or not that class is present. Each call looks up the class and method
 * again, and any failure yields null or is dropped.
 */
package com.quararix.poker;

import android.app.Activity;

import java.util.Map;

public class AppsFlyerDelegate {
    protected Activity m_activity;

    /**
     * Passed to setResultCallback by reflection, and that lookup matches parameter types exactly,
     * so the target method must take this very interface.
     */
    public interface AppsflyerCallback{
        void onConversionDataSuccess(Map<String, String> conversionData);
        void onConversionDataFail(String errorMessage);
    }

    AppsFlyerDelegate(Activity activity) {
        m_activity = activity;
    }

    String getAppsFlyerId() {
        try {
            return (String) Class.forName("com.quararix.poker.PokerAFApplication").getDeclaredMethod("getAppsFlyerId").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    void setAppsFlyerCustomerUserId(String userId) {
        try {
            Class.forName("com.quararix.poker.PokerAFApplication").getDeclaredMethod("setCustomerUserId", String.class).invoke(null, userId);
        } catch (Exception e) {
        }
    }

    void setAppsFlyerResultCallback(AppsflyerCallback callback) {
        try {
            Class.forName("com.quararix.poker.PokerAFApplication").getDeclaredMethod("setResultCallback", AppsflyerCallback.class).invoke(null, callback);
        } catch (Exception e) {
        }
    }

}
