// Stand-in for ShinobiCharts' Axis (not served): an axis with a default and a displayed range
// (without either it spans the series' data), a style, gesture flags and major tick values; it maps
// user values to pixels of the chart's plot area. U is the type of its tick spacing.
package com.shinobicontrols.charts;

import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public abstract class Axis<T, U> {
    ShinobiChart chart;
    boolean horizontal;
    private Range<T> defaultRange;
    private Range<T> displayedRange;
    private final Style style = new Style();
    List<T> majorTickValues;
    String title;
    boolean panning, zooming, animation, panOutOfDefaultRange, panOutOfMaxRange;
    TickMark.ClippingMode clippingLow, clippingHigh;

    Axis(Range<T> defaultRange) {
        this.defaultRange = defaultRange;
    }

    abstract double value(Object userValue);

    abstract Range<T> range(double low, double high);

    abstract String label(double value);

    public Style getStyle() {
        return style;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void enableGesturePanning(boolean enable) {
        panning = enable;
    }

    public void enableGestureZooming(boolean enable) {
        zooming = enable;
    }

    public void enableAnimation(boolean enable) {
        animation = enable;
    }

    public void allowPanningOutOfDefaultRange(boolean allow) {
        panOutOfDefaultRange = allow;
    }

    public void allowPanningOutOfMaxRange(boolean allow) {
        panOutOfMaxRange = allow;
    }

    public void setTickMarkClippingModeLow(TickMark.ClippingMode mode) {
        clippingLow = mode;
    }

    public void setTickMarkClippingModeHigh(TickMark.ClippingMode mode) {
        clippingHigh = mode;
    }

    public Range<T> getDefaultRange() {
        return defaultRange;
    }

    public void setDefaultRange(Range<T> range) {
        defaultRange = range;
    }

    public Range<T> getCurrentDisplayedRange() {
        if (displayedRange != null) return displayedRange;
        if (defaultRange != null) return defaultRange;
        double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
        if (chart != null) {
            for (LineSeries series : chart.series) {
                if (series.adapter == null) continue;
                for (Data<?, ?> point : series.adapter.points) {
                    double v = value(horizontal ? point.getX() : point.getY());
                    low = Math.min(low, v);
                    high = Math.max(high, v);
                }
            }
        }
        return low > high ? range(0, 0) : range(low, high);
    }

    /**
     * Here animate and bounceAtLimits are ignored and true is always returned, whereas
     * ShinobiCharts animates the change when asked.
     */
    public boolean requestCurrentDisplayedRange(T minimum, T maximum, boolean animate, boolean bounceAtLimits) {
        displayedRange = range(value(minimum), value(maximum));
        if (chart != null) chart.rangeChanged(this);
        return true;
    }

    public double getPixelValueForUserValue(T userValue) {
        return pixel(value(userValue));
    }

    double pixel(double value) {
        Range<T> range = getCurrentDisplayedRange();
        Rect plot = chart != null ? chart.plotAreaRect : new Rect();
        double f = range.high == range.low ? 0 : (value - range.low) / (range.high - range.low);
        return horizontal ? plot.left + f * plot.width() : plot.bottom - f * plot.height();
    }

    /** The major tick values: those set, or five spread over the displayed range. */
    List<Double> ticks() {
        List<Double> ticks = new ArrayList<>();
        if (majorTickValues != null) {
            for (T t : majorTickValues) ticks.add(value(t));
        } else {
            Range<T> r = getCurrentDisplayedRange();
            for (int i = 0; i <= 4; i++) ticks.add(r.low + (r.high - r.low) * i / 4);
        }
        return ticks;
    }

    public static class Style {
        TickStyle tickStyle = new TickStyle();
        int lineColor = Color.BLACK;
        float lineWidth = 1f;

        public void setTickStyle(TickStyle tickStyle) {
            this.tickStyle = tickStyle;
        }

        public void setLineColor(int lineColor) {
            this.lineColor = lineColor;
        }

        public void setLineWidth(float lineWidth) {
            this.lineWidth = lineWidth;
        }
    }
}
