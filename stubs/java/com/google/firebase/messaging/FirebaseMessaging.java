// Stand-in for Firebase Messaging's FirebaseMessaging: issues one random token for this install,
// keeps it, and completes getToken with it.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging s_instance;

    private String m_token;

    public static synchronized FirebaseMessaging getInstance() {
        if (s_instance == null) {
            s_instance = new FirebaseMessaging();
        }
        return s_instance;
    }

    public synchronized Task<String> getToken() {
        if (m_token == null) {
            m_token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(m_token);
    }
}
