/*
 * Asks for the permission to post notifications on Android 13 and later, and only when it is not
 * yet granted; older versions need no runtime request for it.
 */
package com.quararix.poker;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

public class ActivityPermissionDelegate {
    protected Activity m_activity;

    public final static int MY_PERMISSIONS_ACCESS_COARSE_LOCATION = 124;

    /**
     * Returns false for every request code, so no permission result is consumed here.
     */
    boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        return false;
    }

    public ActivityPermissionDelegate(Activity activity) {
        m_activity = activity;
    }

    public void askPostNotificationsPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(m_activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(m_activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 10);
            }
        }
    }
}
