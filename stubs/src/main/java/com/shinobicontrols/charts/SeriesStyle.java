// Stand-in for ShinobiCharts' SeriesStyle (not served): a series' fill style.
package com.shinobicontrols.charts;

public class SeriesStyle {
    FillStyle fillStyle;

    public enum FillStyle { FLAT }
}
