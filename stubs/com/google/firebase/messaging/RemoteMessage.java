// Stand-in for Firebase's RemoteMessage, a push message. The host (a test, a run) makes one with
// a constructor, as Google's push servers would send it.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final Notification notification;
    private final Map<String, String> data;

    public RemoteMessage(String title, String body, Map<String, String> data) {
        notification = new Notification(title, body);
        this.data = data;
    }

    /** A data-only message: it carries no notification part. */
    public RemoteMessage(Map<String, String> data) {
        notification = null;
        this.data = data;
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        // Returns the map exactly as passed, null included; Firebase's getData never returns null.
        return data;
    }
}
