// Stand-in for ShinobiCharts' NumberRange (not served): a range of numbers.
package com.shinobicontrols.charts;

public class NumberRange extends Range<Double> {
    public NumberRange(Double minimum, Double maximum) {
        super(minimum, maximum, minimum, maximum);
    }
}
