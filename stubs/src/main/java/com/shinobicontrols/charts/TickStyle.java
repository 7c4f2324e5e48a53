// Stand-in for ShinobiCharts' TickStyle (not served): how an axis draws its ticks and labels
// (label size in sp).
package com.shinobicontrols.charts;

import android.graphics.Color;
import android.graphics.Typeface;

public class TickStyle {
    /**
     * Never read here, so no minor ticks are drawn; ShinobiCharts draws them when set.
     */
    boolean minorTicksShown;
    boolean majorTicksShown = true;
    boolean labelsShown = true;
    Typeface labelTypeface;
    float labelTextSize = 10f;
    int labelColor = Color.BLACK;
    int lineColor = Color.BLACK;

    public void setMinorTicksShown(boolean shown) {
        minorTicksShown = shown;
    }

    public void setMajorTicksShown(boolean shown) {
        majorTicksShown = shown;
    }

    public void setLabelsShown(boolean shown) {
        labelsShown = shown;
    }

    public void setLabelTypeface(Typeface typeface) {
        labelTypeface = typeface;
    }

    public void setLabelTextSize(float size) {
        labelTextSize = size;
    }

    public void setLabelColor(int color) {
        labelColor = color;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }
}
