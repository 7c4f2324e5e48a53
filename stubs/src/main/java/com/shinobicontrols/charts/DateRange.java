// Stand-in for ShinobiCharts' DateRange (not served): a range of dates whose span is in seconds.
package com.shinobicontrols.charts;

import java.util.Date;

public class DateRange extends Range<Date> {
    public DateRange(Date minimum, Date maximum) {
        super(minimum, maximum, minimum.getTime(), maximum.getTime());
    }

    @Override
    public double getSpan() {
        return super.getSpan() / 1000d;
    }
}
