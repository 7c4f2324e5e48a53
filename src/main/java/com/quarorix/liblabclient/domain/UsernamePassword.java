package com.quarorix.liblabclient.domain;

/**
 * New login and/or password; an empty value leaves that one unchanged.
 */
public class UsernamePassword {
    public String username;
    public String password;
}
