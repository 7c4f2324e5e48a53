package com.quarorix.liblabclient.domain;

import java.util.HashMap;

/**
 * On/off flag per sensor notification.
 */
public class NotificationsFlags extends HashMap<String, Boolean> {
    private static final long serialVersionUID = 1L;
}
