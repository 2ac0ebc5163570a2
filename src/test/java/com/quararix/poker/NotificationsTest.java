/*
 * Robolectric tests of the push and notification path. The device token from Firebase Cloud
 * Messaging, and its refreshes, have to reach the native client. An incoming message has to become
 * a system notification whose tap intent carries the message data back to MainActivity. Local
 * notifications use one fixed ID, so a newer one replaces the older. Each test starts MainActivity
 * through NativeClient.start(), which clears recorded native calls and the bridge's ready state.
 */
package com.quararix.poker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.quararix.poker.firebase.PokerFirebaseMessagingService;

import java.util.Collections;
import java.util.List;

import nativeclient.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import poker.vanillapoker.mobile.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void deviceTokenAndItsUpdatesReachTheClient() throws Exception {
        MainActivity activity = NativeClient.start();
        // The service is built directly, so its callbacks can be called by hand.
        PokerFirebaseMessagingService service = Robolectric.buildService(PokerFirebaseMessagingService.class).create().get();
        activity.getNotificationDelegate().getDeviceToken();
        // The token arrives through a Firebase completion listener, so the main looper is idled
        // before counting.
        shadowOf(getMainLooper()).idle();
        List<NativeCalls.Call> tokens = NativeCalls.named("deviceTokenReceived");
        assertEquals(1, tokens.size());
        assertFalse(((String) tokens.get(0).args[0]).isEmpty());

        // "refreshed" is forwarded, so the update flag is on by this point; turning it off drops
        // the next refresh.
        service.onNewToken("refreshed");
        PokerFirebaseMessagingService.setHandleDeviceTokenUpdates(false);
        service.onNewToken("ignored");
        // subList(1, 2) picks the second token call, the one after the initial token.
        assertEquals("[deviceTokenReceived[refreshed]]", NativeCalls.named("deviceTokenReceived").subList(1, 2).toString());
        assertEquals(2, NativeCalls.named("deviceTokenReceived").size());
    }

    @Test
    public void pushMessageBecomesANotificationWhoseTapReachesTheClient() throws Exception {
        MainActivity activity = NativeClient.start();
        activity.onPokerLibraryLoaded();
        PokerFirebaseMessagingService service = Robolectric.buildService(PokerFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("table", "7"), "Your turn", "Table 7 waits"));
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("table", "8"), "Your turn", "Table 8 waits"));

        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        assertEquals(2, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(NotificationFactory.DEFAULT_CHANNEL_ID, notification.getChannelId());
        assertEquals("Your turn", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Table 7 waits", notification.extras.getString(Notification.EXTRA_TEXT));

        // The intent saved in the content PendingIntent is fed to onNewIntent, as a tap would
        // deliver it.
        activity.onNewIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(1, NativeCalls.named("pushNotificationOpened").size());
        // The payload is the JSON of the data map, with 7 kept as the string "7".
        assertEquals(Collections.singletonList("{\"table\":\"7\"}"),
                activity.getNotificationDelegate().getAllOpenedPushNotification());
    }

    @Test
    public void localNotificationReplacesThePreviousOne() throws Exception {
        MainActivity activity = NativeClient.start();
        activity.getNotificationDelegate().showSystemLocalNotification("first");
        activity.getNotificationDelegate().showSystemLocalNotification("Tournament starts");

        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        assertEquals(1, notifications.size());
        // Local notifications always use ID 1001, so the second call replaced the first and only
        // one remains.
        Notification notification = notifications.getNotification(1001);
        assertEquals("Tournament starts", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.small_notification_icon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // A local notification's tap opens MainActivity with no notification payload.
        assertNull(tap.getStringExtra("notification"));
    }
}
