package com.quarorix.liblabclient.type;

/**
 * A response body taken as it is, unparsed.
 */
public class RawString {
    public final String value;

    public RawString(String value) {
        this.value = value;
    }
}
