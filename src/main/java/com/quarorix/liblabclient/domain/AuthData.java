package com.quarorix.liblabclient.domain;

/**
 * Credentials of a client; the delegation stays null unless a delegated login sets it.
 */
public class AuthData {
    private final String username;
    private final String password;
    private String delegation;

    public AuthData(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDelegation() {
        return delegation;
    }
}
