/*
 * Account record that User.Get and User.Create return and that User.SetUserInfo sends back whole;
 * create and update are primitive longs, so they hold 0 until set.
 */
package com.quarorix.liblabclient.domain;

public class UserData {
    public int id;
    public String username;
    public String password;
    public String firstName;
    public String lastName;
    public String acceptLanguage;
    public String permission;
    public String phoneNumber;
    /**
     * Epoch seconds.
     */
    public long create;
    public long update;
    public boolean confirmed;
}
