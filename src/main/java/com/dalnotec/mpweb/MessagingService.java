package com.dalnotec.mpweb;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Forwards each push message and refreshed token as a local broadcast. WebViewActivity listens for
 * these only between its onStart and onStop.
 */
public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MessagingService", "onMessageReceived: " + remoteMessage);

        // The action names and extra keys must match the IntentFilters and getStringExtra keys
        // used in WebViewActivity.
        Intent intent = new Intent("messageReceived");
        // A data-only message has no notification part; its title and body stay null.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        intent.putExtra("title", notification == null ? null : notification.getTitle());
        intent.putExtra("body", notification == null ? null : notification.getBody());
        // A missing key stores a null extra, which escapeJs later renders as an empty string.
        intent.putExtra("url", remoteMessage.getData().get("url"));
        intent.putExtra("fromUserId", remoteMessage.getData().get("fromUserId"));
        intent.putExtra("messageId", remoteMessage.getData().get("messageId"));

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onNewToken(String token) {
        Log.d("MessagingService", "Refreshed token: " + token);

        // Use a broadcast to let the app decide what to do with the token.
        Intent intent = new Intent("newToken");
        intent.putExtra("token", token);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
