// Stand-in for ShinobiCharts' LineSeries (not served): a line series' style, entry animation and
// data adapter; its chart draws it.
package com.shinobicontrols.charts;

public class LineSeries {
    LineSeriesStyle style = new LineSeriesStyle();
    private SeriesAnimation entryAnimation;
    boolean animationEnabled;
    DataAdapter<?, ?> adapter;
    ShinobiChart chart;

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

    public void setDataAdapter(DataAdapter<?, ?> adapter) {
        this.adapter = adapter;
        adapter.series = this;
    }
}
