// Stand-in for Firebase Crashlytics (a crash-report service, not rebuilt): keeps the log lines and
// custom keys it was given and writes them to android.util.Log.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics s_instance;

    private final List<String> m_logs = new ArrayList<>();
    private final Map<String, Object> m_customKeys = new HashMap<>();

    /**
     * Needs no Firebase setup in this stub, unlike the real getInstance, which throws when the
     * default FirebaseApp has not been initialized.
     */
    public static synchronized FirebaseCrashlytics getInstance() {
        if (s_instance == null) {
            s_instance = new FirebaseCrashlytics();
        }
        return s_instance;
    }

    public void log(String message) {
        m_logs.add(message);
        Log.i(TAG, message);
    }

    public void setCustomKey(String key, boolean value) {
        keep(key, value);
    }

    public void setCustomKey(String key, int value) {
        keep(key, value);
    }

    public void setCustomKey(String key, double value) {
        keep(key, value);
    }

    public void setCustomKey(String key, float value) {
        keep(key, value);
    }

    public void setCustomKey(String key, String value) {
        keep(key, value);
    }

    private void keep(String key, Object value) {
        m_customKeys.put(key, value);
        Log.i(TAG, key + " = " + value);
    }
}
