package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

/**
 * ExceptionLab fixed to HTTP status 405 with the given message; it is unchecked because
 * ExceptionLab extends RuntimeException.
 */
public class MethodNotAllowedException extends ExceptionLab {
    public MethodNotAllowedException(String message) {
        super(405, message);
    }
}
