package com.quarorix.liblabclient.domain;

import java.util.Map;
import java.util.Set;

/**
 * A job repeated on the given days (java.util.Calendar numbers) from startTime to endTime
 * ("HH:mm").
 */
public class DailyJobConfig {
    public String id;
    public int userId;
    public String uuid;
    public boolean canOverlap;
    public boolean paused;
    public JobType jobType;
    public String timeZone;
    public Set<Integer> daysOfWeek;
    public String startTime;
    public String endTime;
    public Map<String, String> instructions;
    public Map<String, String> doOnEndInstructions;
}
