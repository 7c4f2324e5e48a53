/*
 * Percent-encodes a string as UTF-8 form data, so spaces become plus signs.
 */
package com.quarorix.liblabclient.misc;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Cypher {

    public static String UrlEncodeUTF8(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
