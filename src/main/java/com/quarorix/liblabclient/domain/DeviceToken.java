/*
 * Push tokens that User.AddPushDevice and RemovePushDevice send as the body; a field whose setter
 * isn't called stays null.
 */
package com.quarorix.liblabclient.domain;

/**
 * Push tokens of a phone.
 */
public class DeviceToken {
    public String android;
    public String pushyId;

    public void setAndroid(String android) {
        this.android = android;
    }

    public void setPushyId(String pushyId) {
        this.pushyId = pushyId;
    }
}
