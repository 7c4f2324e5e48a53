package com.zalravex.blueairandroid.data;

public class CommonData {
    ///////////////////////////////////////////////////////////////////
    //////*************  SAMPLING RATE DESIGNATION  *****************//////
    ///////////////////////////////////////////////////////////////////

    /*
      Type of Data Sampling
      Sampling interval in seconds, used for determining the quality of data
     */
    public enum DataSamplingQuality {
        /**
         * Values are seconds between samples. The audit constants below divide a period by them
         * with integer division.
         */
        BASIC (43200), // Twice a day
        GOOD (300);   // Once every 5 minute

        private final int mValue;

        private DataSamplingQuality(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    ///////////////////////////////////////////////////////////////////
    //////*************  DATA SAMPLING QUALITY AUDIT  *****************//////
    ///////////////////////////////////////////////////////////////////

    // Parameters for data auditing
    // 97%
    public static final float ACCEPT_GOOD_THRESH_DAY = 0.97f;
    // 80%
    public static final float ACCEPT_GOOD_THRESH_WEEK = 0.80f;

    // Maximum amount of data points expected over a 24-hour period (per day)
    public static final int EXPECTED_SAMPLING_DAY_BASIC = 24*3600/DataSamplingQuality.BASIC.getValue();
    /**
     * 86400 / 300 = 288 samples per day. BASIC gives 86400 / 43200 = 2.
     */
    public static final int EXPECTED_SAMPLING_DAY_GOOD = 24*3600/DataSamplingQuality.GOOD.getValue();
    /**
     * round(288 * 0.97) = round(279.36) = 279 samples needed for a day to pass.
     */
    public static final int ACCEPTED_SAMPLING_DAY_GOOD = Math.round(EXPECTED_SAMPLING_DAY_GOOD*ACCEPT_GOOD_THRESH_DAY);

    // Maximum amount of data points expected over a week
    public static final int EXPECTED_SAMPLING_WEEK_BASIC = 7*24*3600/DataSamplingQuality.BASIC.getValue();
    /**
     * 604800 / 300 = 2016 samples per week. BASIC gives 14.
     */
    public static final int EXPECTED_SAMPLING_WEEK_GOOD = 7*24*3600/DataSamplingQuality.GOOD.getValue();
    /**
     * round(2016 * 0.80) = round(1612.8) = 1613 samples needed for a week to pass.
     */
    public static final int ACCEPTED_SAMPLING_WEEK_GOOD = Math.round(EXPECTED_SAMPLING_WEEK_GOOD*ACCEPT_GOOD_THRESH_WEEK);

    ///////////////////////////////////////////////////////////////////
    //////*************  AGGREGATION DESIGNATION  *****************//////
    ///////////////////////////////////////////////////////////////////

    /*
      Type of Aggregation performed on a set of data
      0 == No aggregation
      1 == Aggregate days (24 hours)
      2 == Aggregate weeks (7 days)
      3 == Aggregate months
    */
    public enum DataAggregation {
        /**
         * Numbers are given explicitly, so reordering the constants does not change what getValue
         * returns.
         */
        FASTEST (0), // == No aggregation
        DAY (1), // Aggregate days (24 hours)
        WEEK (2), // Aggregate weeks (7 days)
        MONTH (3); // Aggregate months

        private final int mValue;
        private DataAggregation(int value) {
            this.mValue = value;
        }
        public int getValue() {
            return mValue;
        }
    }

}
