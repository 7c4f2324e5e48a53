package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

/**
 * ExceptionLab fixed to HTTP status 401 with the given message; it is unchecked because
 * ExceptionLab extends RuntimeException.
 */
public class UnauthorizedException extends ExceptionLab {
    public UnauthorizedException(String message) {
        super(401, message);
    }
}
