// Stand-in for Firebase Messaging's RemoteMessage: a message's data and its notification part.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    public static class Notification {
        private final String m_title;
        private final String m_body;

        Notification(String title, String body) {
            m_title = title;
            m_body = body;
        }

        public String getTitle() {
            return m_title;
        }

        public String getBody() {
            return m_body;
        }
    }

    private final Map<String, String> m_data;
    private final Notification m_notification;

    /** Builds a message for a delivery, as the push server would send it. */
    public RemoteMessage(Map<String, String> data, String title, String body) {
        m_data = data;
        m_notification = new Notification(title, body);
    }

    public Map<String, String> getData() {
        return m_data;
    }

    public Notification getNotification() {
        return m_notification;
    }
}
