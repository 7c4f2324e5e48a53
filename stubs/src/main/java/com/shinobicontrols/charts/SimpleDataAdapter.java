// Stand-in for ShinobiCharts' SimpleDataAdapter (not served): a data adapter over an in-memory list.
package com.shinobicontrols.charts;

public class SimpleDataAdapter<Tx, Ty> extends DataAdapter<Tx, Ty> {
}
