/*
 * Int constants numbering four tutorial modes from 0 to 3, plus an empty TutMode annotation type.
 */
package com.zalravex.blueairandroid.models;

public class TutorialMode {
    public static final int INDOOR_AWARE = 2;
    public static final int INDOOR_CLASSIC = 3;
    public static final int INDOOR_SENSE = 1;
    public static final int OUTDOOR = 0;

    public @interface TutMode {
    }
}
