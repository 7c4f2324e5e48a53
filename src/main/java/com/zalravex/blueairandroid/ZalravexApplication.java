/*
 * Application class extending MultiDexApplication that also calls MultiDex.install from onCreate,
 * after the superclass setup.
 */
package com.zalravex.blueairandroid;

import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

public class ZalravexApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
    }
}
