package com.zalravex.blueairandroid.utilities;

public class MiscUtils {

    /**
     * Null-safe: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static boolean floatEquals(float a, float b, float epsilon) {
        return a == b || Math.abs(a - b) < epsilon;
    }

    public static boolean doubleEquals(double a, double b, double epsilon) {
        return a == b || Math.abs(a - b) < epsilon;
    }
}
