/*
 * Wraps one AppConfig; toString embeds the config's own text.
 */
package com.zalravex.blueairandroid.models;

public class AppManifest {

    public AppConfig config;

    @Override
    public String toString() {
        return "AppManifest{" +
                "config=" + config +
                '}';
    }
}
