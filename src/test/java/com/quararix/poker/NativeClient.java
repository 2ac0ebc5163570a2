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
        Field ready = JavaToCppCalls.class.getDeclaredField("m_isReady");
        ready.setAccessible(true);
        ready.setBoolean(null, false);
        JavaToCppCalls.m_pending = new ArrayDeque<>();
        // Each test has its own files folder, so the FileProvider's roots of an earlier test go.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    public static MainActivity start() throws Exception {
        reset();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static List<String> callNames() {
        List<String> names = new ArrayList<>();
        for (NativeCalls.Call call : NativeCalls.all()) {
            names.add(call.name);
        }
        return names;
    }
}
