/*
 * Provides an install hook that takes a Context and does nothing.
 */
package com.zalravex.blueairandroid.utilities;

import android.content.Context;

public class StethoUtils {
    public static void install(Context context){
    }
}
