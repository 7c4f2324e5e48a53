// Stand-in for AppUpdater's UpdateFrom (not served): where the update feed comes from.
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom { JSON }
