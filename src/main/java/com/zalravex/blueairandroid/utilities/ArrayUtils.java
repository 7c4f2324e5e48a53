package com.zalravex.blueairandroid.utilities;

import java.util.Arrays;

public class ArrayUtils {

    /**
     * A new array holding the items of first, then those of second. A null array counts as empty;
     * both null gives null.
     */
    @SafeVarargs
    public static <T> T[] addAll(T[] first, T... second) {
        if (first == null) {
            return second == null ? null : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        T[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
