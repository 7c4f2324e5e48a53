package com.quarorix.liblabclient.domain;

import java.util.List;

/**
 * Sensor samples: each row of datapoints holds one value per entry of sensors, in that order.
 */
public class DatapointStrip {
    public List<String> sensors;
    public List<List<Number>> datapoints;
}
