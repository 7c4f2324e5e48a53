// Stand-in for ShinobiCharts' Range (not served): an axis range from a minimum to a maximum.
package com.shinobicontrols.charts;

public abstract class Range<T> {
    private final T minimum;
    private final T maximum;
    final double low;
    final double high;

    Range(T minimum, T maximum, double low, double high) {
        this.minimum = minimum;
        this.maximum = maximum;
        this.low = low;
        this.high = high;
    }

    public T getMinimum() {
        return minimum;
    }

    public T getMaximum() {
        return maximum;
    }

    public double getSpan() {
        return high - low;
    }
}
