// Stand-in for Firebase Cloud Messaging's client (com.google.firebase.messaging), whose service
// can't be reached here. Not the real library: it only gives the app a push token.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Hands out this process's push token. The token is made once, at random, as a real device gets
 * one token from the messaging service.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** A completed task: its listeners run on the main thread. */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
