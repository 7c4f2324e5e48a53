package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

/**
 * ExceptionLab fixed to HTTP status 500 with the given message; it is unchecked because
 * ExceptionLab extends RuntimeException.
 */
public class InternalServerErrorException extends ExceptionLab {
    public InternalServerErrorException(String message) {
        super(500, message);
    }
}
