/*
 * Copies each regular file in the app-private logs directory into a public Downloads subfolder
 * named after the app label plus " Logs", then shows a Toast with the outcome. On Android 10 and
 * later each file gets a MediaStore Downloads entry that is written through the ContentResolver.
 * On older versions the WRITE_EXTERNAL_STORAGE permission is checked first and the files are
 * copied with plain file streams. Both copy paths share one stream loop and count successes to
 * choose the message.
 */
package com.quararix.poker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Timer;
import java.util.TimerTask;

public class LogsExporter {

    /**
     * Returns without any message when the logs directory does not exist yet.
     */
    public static void copyLogsToDownloads(final Context ctx) {
        File logsDir = new File(ctx.getFilesDir(), "logs");
        if (!logsDir.exists()) return;

        // From API 29 (Q), Downloads is written through MediaStore with a relative path instead of
        // a direct file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            copyWithMediaStore(ctx, logsDir);
        } else {
            copyWithLegacyPath(ctx, logsDir);
        }
    }

    // Android 10+ (Scoped Storage)
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static void copyWithMediaStore(Context ctx, File logsDir) {
        ContentResolver resolver = ctx.getContentResolver();
        int copiedFilesCount = 0;

        File[] files = logsDir.listFiles();
        if (files == null) return;

        // Subdirectories and other non-file entries are skipped, and each regular file gets its
        // own MediaStore row.
        for (File src : files) {
            if (!src.isFile()) continue;

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, src.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/" + getAppName(ctx) + " Logs");

            // When insert returns null no row was created, so the file counts as not copied.
            Uri destUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (destUri != null && copyFromUriToUri(src.toPath(), destUri, resolver)) {
                copiedFilesCount++;
            }
        }

        // The total includes skipped non-file entries, so a subdirectory under logs keeps this
        // branch from being taken. An empty logs directory gives 0 == 0 and shows the success
        // message.
        if (copiedFilesCount == files.length) {
            Toast.makeText(ctx, "All files have been copied successfully!", Toast.LENGTH_SHORT).show();
        } else if (copiedFilesCount > 0 && copiedFilesCount < files.length) {
            Toast.makeText(ctx, "Some files have been copied successfully.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ctx, "There was an error while copying files.", Toast.LENGTH_SHORT).show();
        }
    }

    // Android 9 and below (Legacy public Downloads)
    private static void copyWithLegacyPath(Context ctx, File logsDir) {
        int copiedFilesCount = 0;

        // Check for WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request the permission with a 2-second delay
            Timer timer = new Timer();
            // The task runs on the Timer's own thread after 2000 ms, and ctx must be an Activity
            // or the cast throws. Cancelling inside run ends the timer after its single request;
            // 101 is the request code passed with it.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions((Activity) ctx, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                    timer.cancel();
                }
            }, 2000);
            // Nothing is copied on this call, so the export has to be run again after the grant.
            Toast.makeText(ctx, "Please approve the permissions in the next dialog and export the logs again", Toast.LENGTH_LONG).show();
            return;
        }

        File exportDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                getAppName(ctx) + " Logs"
        );
        // If the folder can neither be found nor created, the method returns without a Toast.
        if (!exportDir.exists() && !exportDir.mkdirs()) return;

        File[] files = logsDir.listFiles();
        if (files == null) return;

        for (File src : files) {
            if (!src.isFile()) continue;
            // A file with the same name already in the folder is overwritten, because
            // FileOutputStream truncates it.
            File dst = new File(exportDir, src.getName());
            if (copyFromFileToFile(src, dst)) {
                copiedFilesCount++;
            }
        }

        if (copiedFilesCount == files.length) {
            Toast.makeText(ctx, "All files have been copied successfully!", Toast.LENGTH_SHORT).show();
        } else if (copiedFilesCount > 0 && copiedFilesCount < files.length) {
            Toast.makeText(ctx, "Some files have been copied successfully.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ctx, "There was an error while copying files.", Toast.LENGTH_SHORT).show();
        }
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        // read returns -1 at end of stream and may fill only part of the buffer, so only n bytes
        // are written each time; a 10000-byte file goes out as 8192 and then 1808 bytes.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    /**
     * Try-with-resources closes both streams even when copying fails, and any IOException gives
     * false.
     */
    private static boolean copyFromUriToUri(Path src, Uri dstUri, ContentResolver resolver) {
        try (InputStream in = Files.newInputStream(src);
             OutputStream out = resolver.openOutputStream(dstUri, "wt")) {
            // The resolver may fail to open the destination
            if (out == null) {
                return false;
            }
            copyFile(in, out);
            return true; // Indicate success
        } catch (IOException e) {
            e.printStackTrace();
            return false; // Indicate failure
        }
    }

    private static boolean copyFromFileToFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            copyFile(in, out);
            return true; // Indicate success
        } catch (IOException e) {
            e.printStackTrace();
            return false; // Indicate failure
        }
    }

    // Get app name for subfolder
    private static String getAppName(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(ctx.getPackageName(), 0);
            // If the package lookup fails, the label falls back to the empty string returned
            // below.
            return (String) pm.getApplicationLabel(info);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
