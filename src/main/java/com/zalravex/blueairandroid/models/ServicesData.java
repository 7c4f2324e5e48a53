/*
 * Describes one integrated service, identified by the ALEXA or IFTTT constant, with its display
 * text and a map of URLs keyed by an int. The constructor sets the type, the text and the URL map.
 * The allowed and denied country lists are not set by the constructor and start empty.
 */
package com.zalravex.blueairandroid.models;

import android.support.annotation.IntDef;
import android.util.SparseArray;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Info required to display integrated services.
 */
public class ServicesData {
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ALEXA, IFTTT})
    public @interface Types{}

    public static final int ALEXA = 0;
    public static final int IFTTT = 1;

    public int type;
    public String title;
    public String summary;
    public String moreInfo;

    /**
     * The constructor replaces this empty map with its argument, so passing null leaves the field
     * null.
     */
    public SparseArray<String> deviceUrls = new SparseArray<>();

    public List<String> countriesAllowed = new ArrayList<>();
    /**
     * countries that this service CANNOT be shown in.
     */
    public List<String> countriesDenied = new ArrayList<>();

    public ServicesData(@Types int type, String title, String summary, String moreInfo, SparseArray<String> deviceUrls) {
        this.type = type;
        this.title = title;
        this.summary = summary;
        this.moreInfo = moreInfo;
        this.deviceUrls = deviceUrls;
    }
}
