/*
 * Runs the system document picker for a WebView file input and hands the picked URIs back through
 * the WebView's ValueCallback. launch turns the accept types into MIME types and starts the
 * chooser. The activity must then pass its result to handleActivityResult, which delivers the URIs
 * once and drops the callback. close answers a pending callback with null when no result will
 * come.
 */
package com.quararix.poker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class FileChooser {
    private static final String TAG = "FileChooser";

    /**
     * handleActivityResult uses this code to recognise its own result among the activity's
     * results.
     */
    public static final int REQUEST_CHOOSE_FILE = 62000;
    private static final String ANY_MIME_TYPE = "*/*";

    private MainActivity m_activity;
    private ValueCallback<Uri[]> m_filePathCallback;

    public FileChooser(MainActivity activity, ValueCallback<Uri[]> filePathCallback) {
        m_activity = activity;
        m_filePathCallback = filePathCallback;
    }

    public void close() {
        if (m_filePathCallback != null) {
            // The callback is cleared after answering, so a later close or result delivers nothing
            // a second time.
            m_filePathCallback.onReceiveValue(null);
            m_filePathCallback = null;
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CHOOSE_FILE) {
            return false;
        }

        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A single pick arrives in getData, several picks as ClipData, which some pickers send
            // beside the first pick in getData.
            if (data.getData() != null && data.getClipData() == null) {
                results = new Uri[] { data.getData() };
            } else if (data.getClipData() != null) {
                ClipData clip = data.getClipData();
                results = new Uri[clip.getItemCount()];
                for (int i = 0; i < results.length; ++i) {
                    results[i] = clip.getItemAt(i).getUri();
                }
            }
        }
        Log.i(TAG, String.format("Select %d files", results != null ? results.length : 0));
        if (m_filePathCallback != null) {
            // A cancelled or empty pick sends an empty array, unlike close, which sends null.
            m_filePathCallback.onReceiveValue(results == null ? new Uri[0] : results);
            m_filePathCallback = null;
        }

        return true;
    }

    public void launch(String[] acceptTypes, boolean multiple) {
        String[] mimeTypes = toMimeTypes(acceptTypes);

        Intent contentSelectionIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        contentSelectionIntent.setType(mimeTypes.length == 1 ? mimeTypes[0] : ANY_MIME_TYPE);
        if (mimeTypes.length > 1) {
            contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        if (multiple) {
            contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent intent = new Intent(Intent.ACTION_CHOOSER);
        intent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);

        // The result returns to the activity's onActivityResult under REQUEST_CHOOSE_FILE.
        m_activity.startActivityForResult(intent, REQUEST_CHOOSE_FILE);
    }

    /**
     * Trims and lower-cases each entry, maps a leading-dot extension through MimeTypeMap, drops
     * null, empty or slash-less results, and removes duplicates while keeping first-seen order.
     * For example, {".PNG", "image/png", "pdfx"} gives {"image/png"}, with a warning for pdfx.
     */
    private static String[] toMimeTypes(String[] acceptTypes) {
        Set<String> result = new LinkedHashSet<>();

        for (String acceptType : acceptTypes) {
            if (acceptType == null) {
                continue;
            }
            String type = acceptType.trim().toLowerCase(Locale.ROOT);
            if (type.isEmpty()) {
                continue;
            }
            if (type.startsWith(".")) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1));
            }
            if (type == null || type.indexOf('/') <= 0) {
                JavaToCppCalls.logWarn(TAG, String.format("No MIME type for accept type '%s', it is ignored", acceptType));
                continue;
            }
            result.add(type);
        }

        return result.toArray(new String[0]);
    }
}
