package com.quararix.poker;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.core.content.FileProvider;

import nativeclient.NativeCalls;

import org.robolectric.Robolectric;

/** Plays the native client: a fresh bridge (library not loaded yet) and MainActivity started. */
public final class NativeClient {

    private NativeClient() {}

    public static void reset() throws Exception {
        NativeCalls.clear();
        field(JavaToCppCalls.class, "m_isReady").setBoolean(null, false);
        JavaToCppCalls.m_pending = new ArrayDeque<>();
        // Each test has its own files folder, so the FileProvider's roots of an earlier test go.
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
    }

    public static MainActivity start() throws Exception {
        reset();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A private field, opened for reading and writing, as the native side reaches it. */
    public static Field field(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static List<String> callNames() {
        List<String> names = new ArrayList<>();
        for (NativeCalls.Call call : NativeCalls.all()) {
            names.add(call.name);
        }
        return names;
    }
}
