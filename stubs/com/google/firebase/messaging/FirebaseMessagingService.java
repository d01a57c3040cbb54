// Stand-in for Firebase's FirebaseMessagingService. Push messages come from Google's servers and
// Play services, which these machines lack; the host (a test, a run) calls these methods instead.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
