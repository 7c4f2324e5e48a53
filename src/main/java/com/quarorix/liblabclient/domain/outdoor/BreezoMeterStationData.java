/*
 * Read-only view of one station reading: every field is private and has only a getter. Nested
 * Pollutants holds one Pollutant per gas or particle size, and each Pollutant carries only a
 * concentration. Outdoor.stationData fills lists of these through the
 * Outdoor.BreezometerStationsData list type.
 */
package com.quarorix.liblabclient.domain.outdoor;

/**
 * Air quality of one BreezoMeter station at one time.
 */
public class BreezoMeterStationData {
    private Long stationId;
    private Double lat;
    private Double lon;
    /**
     * Snake-case names match the field names, and the getters keep them, as in getCountry_name.
     */
    private String country_name;
    /**
     * The time is kept as the text received, not parsed into a date.
     */
    private String datetime;
    private Float breezometer_aqi;
    private Pollutants pollutants;

    public Long getStationId() {
        return stationId;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public String getCountry_name() {
        return country_name;
    }

    public String getDatetime() {
        return datetime;
    }

    public Float getBreezometer_aqi() {
        return breezometer_aqi;
    }

    public Pollutants getPollutants() {
        return pollutants;
    }

    /**
     * Each pollutant has its own field, and one that is not set reads as null.
     */
    public static class Pollutants {
        private Pollutant o3;
        private Pollutant so2;
        private Pollutant pm25;
        private Pollutant pm10;
        private Pollutant co;
        private Pollutant no2;

        public Pollutant getO3() {
            return o3;
        }

        public Pollutant getSo2() {
            return so2;
        }

        public Pollutant getPm25() {
            return pm25;
        }

        public Pollutant getPm10() {
            return pm10;
        }

        public Pollutant getCo() {
            return co;
        }

        public Pollutant getNo2() {
            return no2;
        }
    }

    public static class Pollutant {
        private Float concentration;

        public Float getConcentration() {
            return concentration;
        }
    }
}
