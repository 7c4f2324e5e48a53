// Stand-in for ShinobiCharts' LineSeries (not served): a line series' style and entry animation.
package com.shinobicontrols.charts;

public class LineSeries {
    private LineSeriesStyle style = new LineSeriesStyle();
    private SeriesAnimation entryAnimation;
    boolean animationEnabled;

    public void enableAnimation(boolean enable) {
        animationEnabled = enable;
    }

    public void setEntryAnimation(SeriesAnimation animation) {
        entryAnimation = animation;
    }

    public SeriesAnimation getEntryAnimation() {
        return entryAnimation;
    }

    public SeriesStyle getStyle() {
        return style;
    }

    public void setStyle(LineSeriesStyle style) {
        this.style = style;
    }
}
