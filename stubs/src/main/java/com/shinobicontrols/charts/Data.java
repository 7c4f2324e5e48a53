// Stand-in for ShinobiCharts' Data (not served): one chart point, an x and a y value.
package com.shinobicontrols.charts;

public interface Data<Tx, Ty> {
    Tx getX();

    Ty getY();
}
