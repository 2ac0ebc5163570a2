// Stand-in for the AppsFlyer SDK (an ad-attribution service, not rebuilt; the real SDK would reach
// its servers). start answers the listener: a failure for an empty dev key, else conversion data
// of an organic install, first launch or not. One AppsFlyer id is issued per install and kept.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {

    private static final String PREFS = "appsflyer_standin";
    private static AppsFlyerLib s_instance;

    private String m_devKey;
    private AppsFlyerConversionListener m_listener;
    private String m_customerUserId;

    public static synchronized AppsFlyerLib getInstance() {
        if (s_instance == null) {
            s_instance = new AppsFlyerLib();
        }
        return s_instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        m_devKey = devKey;
        m_listener = listener;
        return this;
    }

    public void start(Context context) {
        if (m_listener == null) {
            return;
        }
        if (m_devKey == null || m_devKey.isEmpty()) {
            m_listener.onConversionDataFail("No dev key");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean firstLaunch = !prefs.getBoolean("launched", false);
        prefs.edit().putBoolean("launched", true).apply();

        Map<String, Object> conversionData = new HashMap<>();
        conversionData.put("af_status", "Organic");
        conversionData.put("is_first_launch", firstLaunch);
        m_listener.onConversionDataSuccess(conversionData);
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public void setCustomerUserId(String id) {
        m_customerUserId = id;
    }
}
