/*
 * Builds and posts notifications on one default channel. Tapping a notification reopens
 * MainActivity with the payload in the "notification" extra, the key that MainActivity reads in
 * onCreate and onNewIntent. sendNotification creates the channel before each post, and
 * createPendingIntent derives a request code from the payload so that different payloads get
 * separate PendingIntents.
 */
package com.quararix.poker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

public class NotificationFactory
{
    public static final String DEFAULT_CHANNEL_ID = "defaultChannel";

    private final Context m_context;

    public NotificationFactory(Context context)
    {
        m_context = context;
    }

    public static void ensureDefaultChannel(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel(
                DEFAULT_CHANNEL_ID,
                "Channel push notifications",
                NotificationManager.IMPORTANCE_DEFAULT);

        // Creating a channel whose id already exists does not reset settings the user changed, so
        // it can be repeated before every send.
        notificationManager.createNotificationChannel(channel);
    }

    public NotificationCompat.Builder createNotificationBuilder(String notificationPayload)
    {
        return new NotificationCompat.Builder(m_context, DEFAULT_CHANNEL_ID)
                .setSmallIcon(getNotificationIconId())
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(createPendingIntent(notificationPayload));
    }

    public void sendNotification(int notificationId, NotificationCompat.Builder builder)
    {
        ensureDefaultChannel(m_context);

        NotificationManager notificationManager = (NotificationManager) m_context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    private int getNotificationIconId()
    {
        int iconId = m_context.getResources().getIdentifier("small_notification_icon", "drawable", m_context.getPackageName());

        // getIdentifier returns 0 when the name is missing, so the generic app icon is the
        // fallback.
        if (iconId == 0)
            iconId = m_context.getResources().getIdentifier("icon", "drawable", m_context.getPackageName());

        return iconId;
    }

    private PendingIntent createPendingIntent(String notificationPayload)
    {
        int notificationId;

        if (notificationPayload == null)
        {
            // Without a payload the id comes from the clock, masked to a non-negative value, so
            // each such intent gets its own code.
            notificationId = (int) (System.nanoTime() & 0x7FFFFFFFL);
        }
        else
        {
            // The mask clears the sign bit: a hash of -5 becomes 2147483643, and equal payloads
            // give equal ids.
            notificationId = notificationPayload.hashCode() & 0x7FFFFFFF;
        }

        Intent intent = new Intent(m_context, MainActivity.class);
        intent.setAction(m_context.getPackageName() + ".OPEN_NOTIFICATION");
        // With the activity already on top, these flags deliver the tap to onNewIntent instead of
        // creating a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The per-id data URI makes intents with different ids unequal so the system keeps their
        // PendingIntents apart; equal payloads reuse one, which FLAG_UPDATE_CURRENT updates.
        intent.setData(Uri.parse("notification_" + notificationId));
        intent.putExtra("notification", notificationPayload);

        return PendingIntent.getActivity(
                m_context,
                notificationId,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
