package com.quarorix.liblabclient.exception.core;

/**
 * Error of a backend call, with the HTTP status that caused it.
 */
public class ExceptionLab extends RuntimeException {
    public final int httpStatus;

    public ExceptionLab(int httpStatus, String message) {
        super(message);
        this.httpStatus = httpStatus;
    }
}
