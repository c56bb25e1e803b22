// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, whose service can't be
// reached here. Not the real library: nothing delivers messages or tokens to it but its callers.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

/**
 * Base of the app's messaging service: a new token or a received message is handed to these
 * methods, which the app overrides.
 */
public class FirebaseMessagingService extends Service {

    public void onNewToken(@NonNull String token) {
    }

    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
