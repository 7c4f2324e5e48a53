/*
 * Notification settings that Device.getNotificationsConfig reads and setNotificationsConfig writes
 * back as one body. They hold per-sensor on/off flags and a threshold list of the same
 * NotificationThreshold type that Device's threshold calls use.
 */
package com.quarorix.liblabclient.domain;

import java.util.List;

public class NotificationsConfig {
    private NotificationsFlags notificationsFlags;
    private List<NotificationThreshold> threshold;

    public NotificationsFlags getNotificationsFlags() {
        return notificationsFlags;
    }

    public void setNotificationsFlags(NotificationsFlags notificationsFlags) {
        this.notificationsFlags = notificationsFlags;
    }

    public List<NotificationThreshold> getThreshold() {
        return threshold;
    }

    public void setThreshold(List<NotificationThreshold> threshold) {
        this.threshold = threshold;
    }
}
