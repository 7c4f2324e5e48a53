// Stand-in for ShinobiCharts' NumberAxis (not served): an axis of numbers, labelled with its major
// tick values.
package com.shinobicontrols.charts;

import java.util.List;

public class NumberAxis extends Axis<Double, Double> {
    public NumberAxis(NumberRange defaultRange) {
        super(defaultRange);
    }

    public void setMajorTickMarkValues(List<Double> values) {
        majorTickValues = values;
    }

    @Override
    double value(Object userValue) {
        return ((Number) userValue).doubleValue();
    }

    @Override
    Range<Double> range(double low, double high) {
        return new NumberRange(low, high);
    }

    @Override
    String label(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
    }
}
