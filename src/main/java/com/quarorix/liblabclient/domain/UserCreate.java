/*
 * Body that User.Create sends for a new account: its role and password.
 */
package com.quarorix.liblabclient.domain;

public class UserCreate {
    public String role;
    public String password;
}
