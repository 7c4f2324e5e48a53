// Stand-in for ShinobiCharts' TickMark (not served): one axis label, its centre and its paint.
package com.shinobicontrols.charts;

import android.graphics.Paint;
import android.graphics.PointF;

public class TickMark {
    private final String labelText;
    private final PointF labelCenter;
    private final Paint labelPaint;

    TickMark(String labelText, PointF labelCenter, Paint labelPaint) {
        this.labelText = labelText;
        this.labelCenter = labelCenter;
        this.labelPaint = labelPaint;
    }

    public String getLabelText() {
        return labelText;
    }

    public PointF getLabelCenter() {
        return labelCenter;
    }

    public Paint getLabelPaint() {
        return labelPaint;
    }

    public enum ClippingMode { TICKS_AND_LABELS_PERSIST }
}
