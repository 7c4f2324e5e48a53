/*
 * Loads Typeface objects from the app's assets/fonts folder and keeps them in a static map keyed
 * by file name, so each file is read from assets once. The method is synchronized, so threads
 * never load the same font twice or write the HashMap at the same time.
 */
package com.zalravex.blueairandroid.utilities;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class TypefaceUtils {
    private static final String FONT_DIR = "fonts/";
    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * Loads assets/fonts/{assetFileName} once and keeps it for later calls.
     */
    public static synchronized Typeface getFont(Context context, String assetFileName) {
        Typeface typeface = cache.get(assetFileName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), FONT_DIR + assetFileName);
            cache.put(assetFileName, typeface);
        }
        return typeface;
    }
}
