/*
 * Stand-in for Firebase Cloud Messaging's service (a push service that needs its maker's registered
 * project and Google Play services): a plain Service whose onMessageReceived does nothing.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
