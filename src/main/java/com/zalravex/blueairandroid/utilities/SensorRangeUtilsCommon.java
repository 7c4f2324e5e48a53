package com.zalravex.blueairandroid.utilities;

public class SensorRangeUtilsCommon {
    public static final int OFFICIAL_THRESHOLD_SIZE = 7;

    // Default PM 2.5 thresholds
    public static final double[] PM25_LOW = {0, 12.1, 35.5, 55.5, 150.5, 250.5, 350.5};
    public static final double[] PM25_HIGH = {12, 35.4, 55.4, 150.4, 250.4, 350.4, 500.4};
    // Default PM 10 thresholds
    public static final double[] PM10_LOW = {0, 55, 155, 255, 355, 425, 505};
    public static final double[] PM10_HIGH = {54, 154, 254, 354, 424, 504, 604};
    // Default O3 thresholds
    public static final double[] O3_LOW = {0, 60, 76, 96, 116, 375, 505};
    public static final double[] O3_HIGH = {59, 75, 95, 115, 374, 504, 604};
    // Default SO2 thresholds
    public static final double[] SO2_LOW = {0, 36, 76, 186, 305, 605, 805};
    public static final double[] SO2_HIGH = {35, 75, 185, 304, 604, 804, 1004};
    // Default CO thresholds
    public static final double[] CO_LOW = {0.0, 4.5, 9.5, 12.5, 15.5, 30.5, 40.5};
    public static final double[] CO_HIGH = {4.4, 9.4, 12.4, 15.4, 30.4, 40.4, 50.4};
    // Default NO2 thresholds
    public static final double[] NO2_LOW = {0, 54, 101, 361, 650, 1250, 1650};
    public static final double[] NO2_HIGH = {53, 100, 360, 649, 1249, 1649, 2049};
    // Default AQI thresholds
    public static final double[] AQI_LOW = {0, 51, 101, 151, 201, 301, 401};
    public static final double[] AQI_HIGH = {50, 100, 150, 200, 300, 400, 500};
    // Default CO2 thresholds
    public static final double[] CO2_LOW = {0, 799.1, 999.1, 1199.1, 1499.1, 2000.1, 3000.1};
    public static final double[] CO2_HIGH = {799, 999, 1199, 1499, 2000, 3000, 5000};
    // Default VOC thresholds
    public static final double[] VOC_LOW = {0, 221.1, 276.1, 331.1, 414.1, 550.1, 700.1};
    public static final double[] VOC_HIGH = {221, 276, 331, 414, 550, 700, 1000};

    // Indoor PM 2.5 thresholds
    public static final double[] PM25_INDOOR_LOW = {0, 9.1, 25.1, 35.1, 55.1, 150.1};
    public static final double[] PM25_INDOOR_HIGH = {9, 25, 35, 55, 150, 300};

    // Default VOC thresholds used when bottom scaling is turned off
    public static final double[] VOC_LOW_NOT_SCALED = {125.0, 221.1, 276.1, 331.1, 414.1, 550.1, 700.1};

    /**
     * Transform a value using the supplied relative thresholds to convert to a percentage value:
     * Example thresholds [0, 50, 100, 150] indicates 3 segments:
     * 0-50 -> 0%-33%
     * 50-100 -> 33%-66%
     * 100-150 -> 66%-100%
     * Values above the last threshold give 99%.
     */

    public static float percentageFromRange(float value, int[] thresholds) {
        // Example: for thresholds [0, 50, 100, 150] and value 75, the value is in segment 1 and
        // halfway across it, giving 33.3 + 16.7 = 50%. Fewer than two thresholds gives 0.
        float percent = 0;
        int numSegments = thresholds.length - 1;
        if (thresholds.length > 1) {
            float rangeSegment = 100.0f / (float) numSegments;
            if (value == 0)
                percent = 0;
            else if (value > thresholds[thresholds.length - 1])
                percent = 99;
            else
                for (int i = 0; i < thresholds.length - 1; i++) {
                    // A value at or below the first threshold, including a negative one, matches
                    // no segment and stays 0%.
                    if (value > thresholds[i] && value <= thresholds[i + 1]) {
                        float inRangePercent = (value - thresholds[i]) / (thresholds[i + 1] - thresholds[i]);
                        percent = (i * rangeSegment) + (inRangePercent * rangeSegment);
                        break;
                    }
                }
        }
        return percent;
    }

    /**
     * Get VOC Thresholds, used for control reading display
     */

    public static double[] getVocLow(boolean bottomVocScaling){
        return bottomVocScaling ? VOC_LOW : VOC_LOW_NOT_SCALED;
    }

    /**
     * Input a set of Thresholds and raw value, then return the value as a percentage of progress
     * along the thresholds, folded so that the middle of the range gives 0% and both ends give 100%.
     *
     * Result is 0-100%
     */
    public static float percentageFromRangeParabolized(float value, int[] thresholds) {
        float percent = 0;
        if (thresholds.length > 1) {
            // Folding examples: 75% and 25% both become 50%, 50% becomes 0%, and 0% becomes 100%.
            percent = percentageFromRange(value, thresholds);
            // Parabolize by amplifying the absolute value around the 50% mark, then inverting
            if (percent >= 50)
                percent = (percent - 50) * 2;
            else
                percent = 100 - (percent * 2);
        }
        return percent;
    }
    /**
     * Linear interpolation into the AQI band with the same index. Ranges longer than seven entries
     * would overrun AQI_LOW. For example, PM2.5 20 falls in index 1: 49 / 23.3 * 7.9 + 51 = 67.6,
     * truncated to 67.
     */
    public static int convertMeasurementToiAQI(Double measurement, double[] measurementRanges_low, double[] measurementRanges_high){
        if (measurement == null) return 0;
        int index = findIndexOfMeasurement(measurement,measurementRanges_low,measurementRanges_high);
        double Ilow = AQI_LOW[index];
        double Ihigh = AQI_HIGH[index];
        double CLow = measurementRanges_low[index];
        double CHigh = measurementRanges_high[index];
        double iAQI = (((Ihigh-Ilow)/(CHigh-CLow))*(measurement-CLow))+Ilow;
        return (int)iAQI;
    }

    protected static int findIndexOfMeasurement(double measurement, double[] measurementRanges_low, double[] measurementRanges_high){
        int NUM_TO_EXAMINE_LOW = measurementRanges_low.length;
        int NUM_TO_EXAMINE_HIGH = measurementRanges_high.length;

        // Unequal range lengths fall back to the first band.
        if (NUM_TO_EXAMINE_HIGH != NUM_TO_EXAMINE_LOW) {
            return 0;
        }

        for (int i=0;i<NUM_TO_EXAMINE_HIGH;i++){
            boolean aboveLow = measurement>=measurementRanges_low[i];
            boolean belowHigh = measurement<=measurementRanges_high[i]
                    || (i<NUM_TO_EXAMINE_HIGH-1 && measurement<measurementRanges_low[i+1]);

            if (aboveLow && belowHigh) {
                return i;
            }

            // Values above the top range use the last band, so the interpolation can exceed 500.
            // Values in a gap between ranges, e.g. PM2.5 12.05, use the band below the gap.
            if ((i==NUM_TO_EXAMINE_HIGH-1) && (measurement>measurementRanges_high[i])) {
                return i;
            }
        }
        return 0;
    }

    public static int getAQIFromIndividualAQI(int[] individualAQI){
        int aqi = getMax(individualAQI)[1];
        return aqi;
    }

    public static int getAQImetricFromIndividualAQI(int[] individualAQI){
        int aqiMetric = getMax(individualAQI)[0];
        return aqiMetric;
    }

    protected static int[] getMax(int[] array){
        // Starting at 0 means an empty or all-non-positive array gives {0, 0}. The strict
        // comparison keeps the first index on ties.
        int max = 0;
        int maxIndex = 0;
        for (int i=0;i<array.length;i++){
            if (array[i]>max){
                max = array[i];
                maxIndex = i;
            }
        }

        return new int[]{maxIndex,max};
    }
}
