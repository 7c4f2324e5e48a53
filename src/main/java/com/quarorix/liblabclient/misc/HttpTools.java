/*
 * Two static HTTP helpers. One builds a Basic Authorization header value from a user and password.
 * The other turns an error status into a thrown exception whose message carries the status, the
 * URL and, when present, the body.
 */
package com.quarorix.liblabclient.misc;

import com.quarorix.liblabclient.exception.InternalServerErrorException;
import com.quarorix.liblabclient.exception.MethodNotAllowedException;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.quarorix.liblabclient.exception.core.ExceptionLab;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HttpTools {

    /**
     * Value of an Authorization header for HTTP Basic authentication.
     */
    public static String GetBasicAuth(String sUser, String sPassword) {
        // User and password are joined by a colon before Base64 encoding; for example, user "a"
        // with password "b" encodes "a:b" and gives "Basic YTpi".
        return "Basic " + Base64.getEncoder().encodeToString((sUser + ":" + sPassword).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Throws the exception matching an HTTP error status.
     */
    public static void ThrowsHttpException(String sUrl, int iStatus, String sBody) {
        // With a null body the message is just status and URL, as in "HTTP 404 /x"; otherwise " :
        // " and the body are appended.
        String sMessage = "HTTP " + iStatus + " " + sUrl + (sBody == null ? "" : " : " + sBody);
        // Every branch throws, so the method never returns normally. Any status other than 401,
        // 405 or 500 becomes an ExceptionLab that keeps the numeric status.
        switch (iStatus) {
            case 401:
                throw new UnauthorizedException(sMessage);
            case 405:
                throw new MethodNotAllowedException(sMessage);
            case 500:
                throw new InternalServerErrorException(sMessage);
            default:
                throw new ExceptionLab(iStatus, sMessage);
        }
    }
}
