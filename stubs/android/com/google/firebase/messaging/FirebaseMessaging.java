// Stand-in for Firebase Cloud Messaging's client (com.google.firebase:firebase-messaging), which
// needs Google Play services and Google's servers: it hands out this install's push token.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** The push token: made once per process, as FCM gives one per install. */
    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return Tasks.forResult(token);
    }
}
