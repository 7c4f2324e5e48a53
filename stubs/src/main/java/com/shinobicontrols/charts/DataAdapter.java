// Stand-in for ShinobiCharts' DataAdapter (not served): the points of a series, in the order given.
package com.shinobicontrols.charts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class DataAdapter<Tx, Ty> {
    final List<Data<Tx, Ty>> points = new ArrayList<>();
    LineSeries series;

    public void clear() {
        points.clear();
    }

    public void addAll(Collection<? extends Data<Tx, Ty>> data) {
        points.addAll(data);
    }

    public void notifyDataChanged() {
        if (series != null && series.chart != null) series.chart.redrawChart();
    }
}
