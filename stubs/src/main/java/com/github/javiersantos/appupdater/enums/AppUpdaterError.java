// Stand-in for AppUpdater's AppUpdaterError (not served): the feed could not be fetched, or could
// not be read.
package com.github.javiersantos.appupdater.enums;

public enum AppUpdaterError { NETWORK_NOT_AVAILABLE, JSON_ERROR }
