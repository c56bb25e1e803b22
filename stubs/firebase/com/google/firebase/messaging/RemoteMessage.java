// Stand-in for Firebase Cloud Messaging's RemoteMessage, whose service can't be reached here.
// Not the real library: a caller builds the message that a push would carry.
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A push message: an optional notification part and the data payload.
 */
public class RemoteMessage {
    private final Notification notification;
    private final Map<String, String> data;

    /** notification is null for a data-only message. */
    public RemoteMessage(Notification notification, Map<String, String> data) {
        this.notification = notification;
        this.data = data;
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        // Returns whatever map the caller passed, which may be null, unlike Firebase, whose
        // getData gives an empty map for a message without data.
        return data;
    }

    /**
     * The notification part. Each field is null until set.
     */
    public static class Notification {
        private String title;
        private String titleLocalizationKey;
        private String[] titleLocalizationArgs;
        private String body;
        private String bodyLocalizationKey;
        private String[] bodyLocalizationArgs;
        private String icon;
        private String sound;
        private String clickAction;

        /**
         * These setters exist only in this stub; Firebase's Notification is read-only and filled
         * from the received message.
         */
        public Notification setTitle(String title) {
            this.title = title;
            return this;
        }

        public Notification setTitleLocalization(String key, String... args) {
            titleLocalizationKey = key;
            titleLocalizationArgs = args;
            return this;
        }

        public Notification setBody(String body) {
            this.body = body;
            return this;
        }

        public Notification setBodyLocalization(String key, String... args) {
            bodyLocalizationKey = key;
            bodyLocalizationArgs = args;
            return this;
        }

        public Notification setIcon(String icon) {
            this.icon = icon;
            return this;
        }

        public Notification setSound(String sound) {
            this.sound = sound;
            return this;
        }

        public Notification setClickAction(String clickAction) {
            this.clickAction = clickAction;
            return this;
        }

        public String getTitle() {
            return title;
        }

        public String getTitleLocalizationKey() {
            return titleLocalizationKey;
        }

        public String[] getTitleLocalizationArgs() {
            return titleLocalizationArgs;
        }

        public String getBody() {
            return body;
        }

        public String getBodyLocalizationKey() {
            return bodyLocalizationKey;
        }

        public String[] getBodyLocalizationArgs() {
            return bodyLocalizationArgs;
        }

        public String getIcon() {
            return icon;
        }

        public String getSound() {
            return sound;
        }

        public String getClickAction() {
            return clickAction;
        }
    }
}
