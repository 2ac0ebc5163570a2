/*
 * Holds the payloads of opened push notifications until they are drained, and posts local
 * notifications through NotificationFactory. MainActivity adds payloads with addNotification and
 * checks notificationCount, while getAllOpenedPushNotification hands them over once and empties
 * the list. Device-token requests go through a messaging service class found by reflection, so the
 * delegate still works when that class is absent.
 */
package com.quararix.poker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Keeps opened push notifications and shows local notifications.
 */
public class NotificationDelegate
{
    private static final String TAG = "NotificationDelegate";

    protected Activity m_activity;

    /**
     * Has no locking; MainActivity's own calls reach it on the UI thread.
     */
    protected ArrayList<String> m_notificationList;

    NotificationDelegate(Activity activity)
    {
        m_notificationList = new ArrayList<>();
        m_activity = activity;
    }

    public void getDeviceToken()
    {
        try
        {
            Log.d(TAG, "try PokerFirebaseMessagingService");
            Class<?> clazz = Class.forName("com.quararix.poker.firebase.PokerFirebaseMessagingService");
            Method setHandleDeviceTokenUpdatesMethod = clazz.getDeclaredMethod("setHandleDeviceTokenUpdates", boolean.class);
            Method requestDeviceIdMethod = clazz.getDeclaredMethod("requestDeviceId");

            // Both methods are static and invoked with a null receiver; token updates are switched
            // on before the id is requested.
            setHandleDeviceTokenUpdatesMethod.invoke(null, true);
            requestDeviceIdMethod.invoke(null);
        }
        catch (ClassNotFoundException e)
        {
            Log.d(TAG, "no Firebase found");
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
        {
            Log.d(TAG, "Exception: " + e.getLocalizedMessage());
        }
    }

    public void showSystemLocalNotification(String text)
    {
        int iconId = m_activity.getResources().getIdentifier("icon", "drawable", m_activity.getPackageName());

        Bitmap bitmap = BitmapFactory.decodeResource(m_activity.getResources(), iconId);

        NotificationFactory notificationFactory = new NotificationFactory(m_activity);
        NotificationCompat.Builder builder = notificationFactory.createNotificationBuilder(null);
        builder.setLargeIcon(bitmap);
        builder.setContentText(text);

        // Because the id is fixed, each new local notification replaces the one already shown.
        int notificationId = 1001;
        notificationFactory.sendNotification(notificationId, builder);
    }

    public ArrayList<String> getAllOpenedPushNotification()
    {
        // Returns a copy and clears the list, so each payload is delivered once; a second call
        // right after returns an empty list.
        ArrayList<String> copy = new ArrayList<>(m_notificationList);
        m_notificationList.clear();

        return copy;
    }

    public void addNotification(String data) {
        m_notificationList.add(data);
    }

    public int notificationCount() {
        return m_notificationList.size();
    }
}
