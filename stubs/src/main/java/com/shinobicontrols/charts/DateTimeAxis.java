// Stand-in for ShinobiCharts' DateTimeAxis (not served): an axis of dates labelled with its date format.
package com.shinobicontrols.charts;

import java.text.DateFormat;
import java.util.Date;

public class DateTimeAxis extends Axis<Date, Double> {
    private DateFormat labelFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    public DateTimeAxis() {
        super(null);
    }

    public DateTimeAxis(DateRange defaultRange) {
        super(defaultRange);
    }

    public DateFormat getLabelFormat() {
        return labelFormat;
    }

    public void setLabelFormat(DateFormat labelFormat) {
        this.labelFormat = labelFormat;
    }

    @Override
    double value(Object userValue) {
        return ((Date) userValue).getTime();
    }

    @Override
    Range<Date> range(double low, double high) {
        return new DateRange(new Date((long) low), new Date((long) high));
    }

    @Override
    String label(double value) {
        return labelFormat.format(new Date((long) value));
    }
}
