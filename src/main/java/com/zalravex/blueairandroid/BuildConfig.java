package com.zalravex.blueairandroid;

/**
 * Build constants of the shipped release.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zalravex.blueairandroid";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prod";
    public static final int VERSION_CODE = 135;
    public static final String VERSION_NAME = "2.6.4";
}
