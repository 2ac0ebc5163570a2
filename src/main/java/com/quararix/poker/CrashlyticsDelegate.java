/*
 * Forwards log lines and custom keys to Firebase Crashlytics through reflection, so the app runs
 * whether or not that library is on the classpath. The constructor looks up the singleton and six
 * methods once. Every public method then checks m_instance, and when it is null only writes a
 * debug line to logcat. Access and invocation errors from a reflective call are logged as warnings
 * instead of thrown.
 */
package com.quararix.poker;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CrashlyticsDelegate {
    private static final String TAG = "CrashlyticsDelegate";

    /**
     * Non-null only when the whole lookup finished, because the catch below clears every field if
     * any step failed; so a non-null m_instance means all six methods are resolved.
     */
    private Object m_instance;
    private Method m_logMethod;

    private Method m_setCustomKeyMethodBool;
    private Method m_setCustomKeyMethodInt;
    private Method m_setCustomKeyMethodDouble;
    private Method m_setCustomKeyMethodFloat;
    private Method m_setCustomKeyMethodString;

    CrashlyticsDelegate() {
        try {
            final Class<?> cls = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");
            m_instance = cls.getDeclaredMethod("getInstance").invoke(null);
            m_logMethod = cls.getDeclaredMethod("log", String.class);
            // The setCustomKey overloads are told apart by exact parameter types, primitives
            // included, so each typed setter below maps to exactly one overload.
            m_setCustomKeyMethodBool = cls.getDeclaredMethod("setCustomKey", String.class, boolean.class);
            m_setCustomKeyMethodInt = cls.getDeclaredMethod("setCustomKey", String.class, int.class);
            m_setCustomKeyMethodDouble = cls.getDeclaredMethod("setCustomKey", String.class, double.class);
            m_setCustomKeyMethodFloat = cls.getDeclaredMethod("setCustomKey", String.class, float.class);
            m_setCustomKeyMethodString = cls.getDeclaredMethod("setCustomKey", String.class, String.class);
        } catch (ClassNotFoundException ignored) {
            Log.d(TAG, "no Firebase found");
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            // A method lookup can fail after m_instance is already set, so everything is cleared;
            // this keeps the m_instance null check in each method sufficient.
            m_instance = null;
            m_logMethod = null;
            m_setCustomKeyMethodBool = null;
            m_setCustomKeyMethodInt = null;
            m_setCustomKeyMethodDouble = null;
            m_setCustomKeyMethodFloat = null;
            m_setCustomKeyMethodString = null;
        }
    }

    /**
     * Only msg reaches Crashlytics; priority is ignored, and tag is used only for the local logcat
     * lines.
     */
    public void crashlyticsLog(int priority, String tag, String msg) {
        if (m_instance == null) {
            Log.d(tag, "no method crashlyticsLog found");
            return;
        }
        try {
            // An exception thrown inside Crashlytics arrives wrapped in InvocationTargetException.
            m_logMethod.invoke(m_instance, msg);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.w(tag, e.getMessage());
        }
    }

    public void crashlyticsSetBool(String key, boolean value) {
        if (m_instance == null) {
            Log.d(TAG, "no method crashlyticsSetBool found");
            return;
        }
        try {
            // invoke boxes the boolean, and reflection unboxes it again for the primitive
            // parameter.
            m_setCustomKeyMethodBool.invoke(m_instance, key, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    public void crashlyticsSetInt(String key, int value) {
        if (m_instance == null) {
            Log.d(TAG, "no method crashlyticsSetInt found");
            return;
        }
        try {
            m_setCustomKeyMethodInt.invoke(m_instance, key, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    public void crashlyticsSetDouble(String key, double value) {
        if (m_instance == null) {
            Log.d(TAG, "no method crashlyticsSetDouble found");
            return;
        }
        try {
            m_setCustomKeyMethodDouble.invoke(m_instance, key, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    public void crashlyticsSetFloat(String key, float value) {
        if (m_instance == null) {
            Log.d(TAG, "no method crashlyticsSetFloat found");
            return;
        }
        try {
            m_setCustomKeyMethodFloat.invoke(m_instance, key, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    public void crashlyticsSetString(String key, String str) {
        if (m_instance == null) {
            Log.d(TAG, "no method crashlyticsSetString found");
            return;
        }
        try {
            m_setCustomKeyMethodString.invoke(m_instance, key, str);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.w(TAG, e.getMessage());
        }
    }
}
