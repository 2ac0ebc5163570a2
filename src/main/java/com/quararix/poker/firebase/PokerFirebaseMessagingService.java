/*
 * Connects Firebase Cloud Messaging to the native side and to the notification tray.
 * requestDeviceId asks Firebase for the token asynchronously and passes it to JavaToCppCalls, or
 * logs a warning when the task fails. onNewToken forwards refreshed tokens only while the flag is
 * set. onMessageReceived turns the message's data map into a JSON payload, builds the notification
 * with NotificationFactory and posts it under an ID derived from that payload.
 */
package com.quararix.poker.firebase;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quararix.poker.JavaToCppCalls;
import com.quararix.poker.NotificationFactory;

import org.json.JSONObject;

/**
 * Hands the device token to the native side and shows push messages as notifications. The static
 * methods are looked up by NotificationDelegate through reflection.
 */
public class PokerFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "PokerFirebaseMessagingService";

    /**
     * volatile because a static call sets it while onNewToken reads it from the service's
     * callback. It starts false, so refreshed tokens are dropped until
     * setHandleDeviceTokenUpdates(true).
     */
    private static volatile boolean m_handleDeviceTokenUpdates = false;

    public static void setHandleDeviceTokenUpdates(boolean handle)
    {
        m_handleDeviceTokenUpdates = handle;
    }

    public static void requestDeviceId()
    {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task ->
        {
            if (!task.isSuccessful())
            {
                JavaToCppCalls.logWarn(TAG, "Fetching the device token failed: " + task.getException());
                return;
            }

            JavaToCppCalls.deviceTokenReceived(task.getResult());
        });
    }

    @Override
    public void onNewToken(String token)
    {
        if (m_handleDeviceTokenUpdates)
            JavaToCppCalls.deviceTokenReceived(token);
    }

    /**
     * The message's data becomes the payload that a tap hands to MainActivity.
     */
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        final String payload = new JSONObject(message.getData()).toString();

        NotificationFactory notificationFactory = new NotificationFactory(this);
        NotificationCompat.Builder builder = notificationFactory.createNotificationBuilder(payload);

        RemoteMessage.Notification notification = message.getNotification();
        // A data-only message has no notification part, so the title and text stay as the builder
        // set them.
        if (notification != null)
        {
            builder.setContentTitle(notification.getTitle());
            builder.setContentText(notification.getBody());
        }

        // Masking clears the sign bit so the ID is never negative: a hashCode of -5 (0xFFFFFFFB)
        // gives 2147483643. Equal payloads get the same ID and replace each other.
        notificationFactory.sendNotification(payload.hashCode() & 0x7FFFFFFF, builder);
    }
}
