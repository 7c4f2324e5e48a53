// Stand-in for ShinobiCharts' LineSeriesStyle (not served): fill, area and line colours, line width.
package com.shinobicontrols.charts;

public class LineSeriesStyle extends SeriesStyle {
    int areaColor;
    int areaLineColor;
    float lineWidth = 1f;

    public void setFillStyle(FillStyle fillStyle) {
        this.fillStyle = fillStyle;
    }

    public void setAreaColor(int areaColor) {
        this.areaColor = areaColor;
    }

    public void setAreaLineColor(int areaLineColor) {
        this.areaLineColor = areaLineColor;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }
}
