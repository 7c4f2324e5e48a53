/*
 * Holds a screensaver url and timeout, both as strings; toString quotes the url but not the
 * timeout.
 */
package com.zalravex.blueairandroid.models;

public class ScreensaverConfig {
    public String url;
    public String timeout;

    public ScreensaverConfig() {
    }

    @Override
    public String toString() {
        return "ScreensaverConfig{" +
                "url='" + url + '\'' +
                ", timeout=" + timeout +
                '}';
    }
}
