/*
 * Supplies helpers for ShinobiCharts line charts: time thresholds and date formats, series and
 * axis styling for indoor and outdoor themes, a check for drawing a filter-reset marker, and
 * y-axis limits. getMaxForDomain combines the two nearest-point lookups, one on each side of a
 * date window, into a single value. duplicateDataPointWithNewMin builds a point that keeps a date
 * but has a fixed y.
 */
package com.zalravex.blueairandroid.utilities;

import android.graphics.Color;

import com.shinobicontrols.charts.Data;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.LineSeriesStyle;
import com.shinobicontrols.charts.SeriesAnimation;
import com.shinobicontrols.charts.SeriesStyle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class GraphUtils {

    static final String LOG_TAG = GraphUtils.class.getSimpleName();
    /**
     * Time spans in milliseconds: 5 minutes, 2 hours, and below 14 hours and 60 hours.
     */
    public static final long LIVE_X_UPDATE_TIME_PASSED_THRESH = 1000 * 60 * 5;
    public static final long DAY_X_UPDATE_TIME_PASSED_THRESH = 1000 * 60 * 60 * 2;
    public static final long WEEK_X_UPDATE_TIME_PASSED_THRESH = 50400000L;
    public static final long MONTH_X_UPDATE_TIME_PASSED_THRESH = 216000000L;
    public static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("MMM d", Locale.getDefault());
    /**
     * K is the hour within AM or PM, from 0 to 11, and a is the AM/PM marker.
     */
    public static final SimpleDateFormat HOUR_FORMAT = new SimpleDateFormat("Ka", Locale.getDefault());
    public static final SimpleDateFormat MINUTE_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * True only when the first point's time equals the reset time exactly and the reset falls
     * after startDate and no later than endDate; a null or empty input gives false.
     */
    public static boolean doDrawFlag(List<Data<Date, Double>> dataPoints, Long showFilterReset, Date startDate, Date endDate) {
        return showFilterReset != null && dataPoints != null && dataPoints.size() > 0 && dataPoints.get(0)
                .getX()
                .getTime() == showFilterReset && startDate != null && startDate.getTime() < showFilterReset && endDate != null && endDate
                .getTime() >= showFilterReset;
    }

    public static double getPlotYMax(double max, double min) {
        // Keeps the top at least 1 above min and adds 11 percent of the span as headroom. Example:
        // max 10 and min 0 give 10 + 1.1 = 11.1; max and min both 5 give 6.
        return Math.max(max, min + 1) + ((max - min) * 0.11);
    }

    public static LineSeries createLineSeries(boolean isIndoor){
        LineSeries lineSeries = new LineSeries();
        lineSeries.enableAnimation(true);
        lineSeries.setEntryAnimation(SeriesAnimation.createTelevisionAnimation());
        lineSeries.getEntryAnimation().setDuration(1.0f);
        SeriesStyle.FillStyle fillStyle;
        int areaColor;
        int areaLineColor;

        // Both themes use a flat fill and differ only in colors: indoor has a light fill with a
        // blue line, and outdoor has a blue fill with a white line.
        if(isIndoor){
            fillStyle = SeriesStyle.FillStyle.FLAT;
            areaColor = Color.parseColor("#D1E3Ed");
            areaLineColor = Color.parseColor("#0081C2");
        } else {
            fillStyle = SeriesStyle.FillStyle.FLAT;
            areaColor = Color.parseColor("#0A80B8");
            areaLineColor = Color.WHITE;
        }

        // The style is cast to LineSeriesStyle, changed, and set back on the series.
        LineSeriesStyle style = (LineSeriesStyle) lineSeries.getStyle();
        style.setFillStyle(fillStyle);
        style.setAreaColor(areaColor);
        style.setAreaLineColor(areaLineColor);
        style.setLineWidth(2.0f);
        lineSeries.setStyle(style);

        return lineSeries;
    }

    public static int getAxisColor(boolean isIndoor){
        // The indoor axis uses the same blue as the indoor series line.
        int axisColor = isIndoor ? Color.parseColor("#0081C2") : Color.WHITE;
        return axisColor;
    }

    public static double getMaxForDomain(Date startDate, Date endDate, List<Data<Date, Double>> dataPoints) {
        Data<Date,Double> beforeStart = getClosestDataPointToStartDate(startDate, dataPoints);
        Data<Date,Double> afterEnd = getClosestDataPointToEndDate(endDate, dataPoints);

        // Stays 1 when neither neighbor point is found.
        double yMax = 1;
        if (beforeStart == null && afterEnd == null) {
            Log.e(LOG_TAG, "No data.");
        } else if (beforeStart != null && afterEnd != null) {
            // Average the y axis points
            double beforeStartVal = beforeStart.getY();
            double afterEndVal = afterEnd.getY();
            // Example: neighbor values 4 and 8 give 6.
            yMax = (beforeStartVal + afterEndVal) / 2;
        } else if (beforeStart == null) {
            yMax = afterEnd.getY();
        } else {
            yMax = beforeStart.getY();
        }
        return yMax;
    }

    /**
     * Walks from the front and keeps the last point of the leading run whose difference to endDate
     * is positive. Returns null for an empty list, or when the first point's difference is not
     * positive.
     */
    public static Data getClosestDataPointToEndDate(Date endDate, List<Data<Date, Double>> dataPoints) {
        Data<Date,Double> afterEnd = null;

        // Keep the last data point seen before the time difference stops being positive
        for(Data dataPoint : dataPoints){
            Date timeStamp = (Date) dataPoint.getX();
            long diff = TimeUtils.INSTANCE.getTimeDifference(timeStamp, endDate);
            if (diff > 0) {
                afterEnd = dataPoint;
            } else {
                break;
            }
        }

        return afterEnd;
    }

    /**
     * Returns at the first match, so later points are never examined; an empty list gives null.
     */
    public static Data<Date, Double> getClosestDataPointToStartDate(Date startDate, List<Data<Date, Double>> dataPoints) {
        // Returns the first data point whose time difference to the start date is negative
        Data<Date, Double> beforeStart = null;

        for (Data<Date, Double> dataPoint: dataPoints) {
            Date timeStamp = dataPoint.getX();
            long diff = TimeUtils.INSTANCE.getTimeDifference(timeStamp, startDate);
            if (diff < 0) {
                beforeStart = dataPoint;
                return beforeStart;
            }
        }

        return null;
    }

    /**
     * Returns a new anonymous Data that captures the input's date and min; the input's y is
     * ignored and the input is not changed.
     */
    public static Data<Date, Double> duplicateDataPointWithNewMin(Data<Date,Double> inputDataPoint, double min) {

        // We duplicate input data point, but set its y value to the provided one (truncate data)
        Date date = inputDataPoint.getX();
        Data<Date, Double> newDataPoint = new Data<Date, Double>() {
            @Override
            public Date getX() {
                return date;
            }

            @Override
            public Double getY() {
                return min;
            }
        };

        return newDataPoint;
    }
}
