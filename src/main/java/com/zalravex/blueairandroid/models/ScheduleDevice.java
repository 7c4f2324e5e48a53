/*
 * Stores a weekly schedule: start and end times as "HH:mm" strings, active days as a
 * SparseBooleanArray keyed 0 for Monday through 6 for Sunday, and two brightness levels. Times are
 * built and parsed through one per-instance SimpleDateFormat and Calendar, with fixed defaults
 * when input is empty or cannot be parsed. Static helpers convert the day map to and from a
 * "Monday=true,..." string, and map day indexes between Monday-first and Sunday-first numbering.
 */
package com.zalravex.blueairandroid.models;

import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.zalravex.blueairandroid.services.IndoorService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class ScheduleDevice {

    public final static int MAX_DAYS = 7;
    /**
     * Index order matches the day keys, 0 for Monday through 6 for Sunday.
     */
    private static final String[] DAY_NAMES = new String[]{
            "Monday",
            "Tuesday",
            "Wednesday",
            "Thursday",
            "Friday",
            "Saturday",
            "Sunday"
    };

    private static final String DAY_DELIMITER = ",";
    private static final String VALUE_DELIMITER = "=";

    private final static int SANE_START_HOUR = 21;
    private final static int SANE_END_HOUR = 7;
    private final static int SANE_MINUTE = 0;

    private static final int SANE_MIN_BRIGHTNESS = 0;
    private static final int SANE_MAX_BRIGHTNESS = 4;
    private static final int SANE_DEFAULT_ACTIVE_BRIGHTNESS = 2;
    private static final int SANE_DEFAULT_INACTIVE_BRIGHTNESS = 0;

    private final static String TIME_FORMAT = "HH:mm";

    /**
     * getHours, getMinutes and stringForTime all share these two objects; SimpleDateFormat and
     * Calendar are not thread-safe, so one instance should not be used from several threads at
     * once.
     */
    SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
    Calendar cal = Calendar.getInstance();

    private String mStartTime;
    private String mEndTime;
    private SparseBooleanArray mActiveDays;
    private int mBrightnessLevelActive;
    private int mBrightnessLevelInactive;

    /**
     * Defaults are 21:00 to 07:00 on all seven days, with active brightness 2 and inactive
     * brightness 0.
     */
    public ScheduleDevice() {
        mStartTime = stringForTime(SANE_START_HOUR, SANE_MINUTE);
        mEndTime = stringForTime(SANE_END_HOUR, SANE_MINUTE);
        mActiveDays = new SparseBooleanArray(MAX_DAYS);
        for (int i = 0; i < MAX_DAYS; i++) {
            mActiveDays.put(i, true);
        }
        mBrightnessLevelActive = SANE_DEFAULT_ACTIVE_BRIGHTNESS;
        mBrightnessLevelInactive = SANE_DEFAULT_INACTIVE_BRIGHTNESS;
    }

    /**
     * Field initialisers run before this body, so checkStartEnd can already use sdf and cal. Empty
     * times become the defaults and out-of-range brightness is reset, but the activeDays reference
     * is stored as given.
     */
    public ScheduleDevice(String startTime, String endTime, SparseBooleanArray activeDays, int brightnessActive, int brightnessInactive) {
        mStartTime = startTime;
        mEndTime = endTime;
        checkStartEnd();
        mActiveDays = activeDays;
        mBrightnessLevelActive = brightnessActive;
        mBrightnessLevelInactive = brightnessInactive;
        checkBrightness();
    }

    /**
     * The valid range is 0 to 4 inclusive; an active level of 7 becomes 2 and an inactive level of
     * -1 becomes 0. The setters below do not run this check.
     */
    private void checkBrightness() {
        mBrightnessLevelActive = (mBrightnessLevelActive <= SANE_MAX_BRIGHTNESS && mBrightnessLevelActive >= SANE_MIN_BRIGHTNESS) ? mBrightnessLevelActive : SANE_DEFAULT_ACTIVE_BRIGHTNESS;
        mBrightnessLevelInactive = (mBrightnessLevelInactive <= SANE_MAX_BRIGHTNESS && mBrightnessLevelInactive >= SANE_MIN_BRIGHTNESS) ? mBrightnessLevelInactive : SANE_DEFAULT_INACTIVE_BRIGHTNESS;
    }

    /**
     * Does nothing here; subclasses such as ScheduleAware override it to register the schedule.
     */
    public void addToServiceSync(IndoorService mService, String uuid, boolean includeSyncToService) {

    }

    public String getStartTime() {
        return mStartTime;
    }

    public void setStartTime(String startTime) {
        this.mStartTime = startTime;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public void setEndTime(String endTime) {
        this.mEndTime = endTime;
    }

    public SparseBooleanArray getActiveDays() {
        return mActiveDays;
    }

    public void setActiveDays(SparseBooleanArray activeDays) {
        this.mActiveDays = activeDays;
    }

    /**
     * Looks up keys 0 to size()-1, which matches the maps built in this class (keys 0 to 6). A
     * null day map throws.
     */
    public boolean anyWeekdaySet() {
        boolean anyDayActive = false;
        for (int i = 0, size = mActiveDays.size(); i < size; i++) {
            if (mActiveDays.get(i)) {
                anyDayActive = true;
                break;
            }
        }
        return anyDayActive;
    }

    public int getBrightnessLevelActive() {
        return mBrightnessLevelActive;
    }

    public void setBrightnessLevelActive(int brightnessLevelActive) {
        this.mBrightnessLevelActive = brightnessLevelActive;
    }

    public int getBrightnessLevelInactive() {
        return mBrightnessLevelInactive;
    }

    public void setBrightnessLevelInactive(int brightnessLevelInactive) {
        this.mBrightnessLevelInactive = brightnessLevelInactive;
    }

    /**
     * Generates the SparseBooleanArray from this formatted string:
     * Monday=true,Tuesday=true,Wednesday=false,Thursday=true,Friday=false,Saturday=true,Sunday=false
     */
    public static SparseBooleanArray getActiveDaysFrom(String arrayAsString) {
        // An empty or null string gives all seven days false. Otherwise a part's position, not the
        // day name before "=", sets its key, so "Tuesday=true" alone sets key 0. Boolean.valueOf
        // treats anything other than "true" (any case) as false, and a part with no "=" throws
        // ArrayIndexOutOfBoundsException.
        SparseBooleanArray toReturn = new SparseBooleanArray(MAX_DAYS);
        if (TextUtils.isEmpty(arrayAsString)) {
            for (int i = 0; i < MAX_DAYS; i++) {
                toReturn.put(i, false);
            }
        } else {
            String[] byDay = arrayAsString.split(DAY_DELIMITER);
            for (int i = 0; i < byDay.length; i++) {
                toReturn.put(i, Boolean.valueOf(byDay[i].split(VALUE_DELIMITER)[1]));
            }
        }
        return toReturn;
    }

    public String getActiveDaysString() {
        return convertActiveDaysToString(mActiveDays);
    }

    public int getStartHour() {
        return getHours(mStartTime, SANE_START_HOUR);
    }

    public int getStartMinutes() {
        return getMinutes(mStartTime, SANE_MINUTE);
    }

    public int getEndHour() {
        return getHours(mEndTime, SANE_END_HOUR);
    }

    public int getEndMinutes() {
        return getMinutes(mEndTime, SANE_MINUTE);
    }

    /**
     * Falls back to the given default when parsing fails, so an invalid start time still yields
     * hour 21.
     */
    private int getHours(String time, int defaultHour) {
        try {
            Date date = sdf.parse(time);
            cal.setTime(date);
            return cal.get(Calendar.HOUR_OF_DAY);
        } catch (ParseException e) {
            e.printStackTrace();
            return defaultHour;
        }
    }

    private int getMinutes(String time, int defaultMinute) {
        try {
            Date date = sdf.parse(time);
            cal.setTime(date);
            return cal.get(Calendar.MINUTE);
        } catch (ParseException e) {
            e.printStackTrace();
            return defaultMinute;
        }
    }

    /**
     * Replaces only null or empty times with 21:00 and 07:00 and always returns true; a badly
     * formatted time is kept as it is.
     */
    public boolean checkStartEnd() {
        if (TextUtils.isEmpty(mStartTime)) {
            mStartTime = stringForTime(SANE_START_HOUR, SANE_MINUTE);
        }
        if (TextUtils.isEmpty(mEndTime)) {
            mEndTime = stringForTime(SANE_END_HOUR, SANE_MINUTE);
        }
        return true;
    }

    /**
     * Only hour and minute are set on the shared calendar before formatting, so (7, 5) gives
     * "07:05". The calendar is lenient by default, so hour 25 rolls over to "01".
     */
    public String stringForTime(int hour, int minute) {
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return sdf.format(cal.getTime());
    }

    public void setStartTime(int hourOfDay, int minute) {
        mStartTime = stringForTime(hourOfDay, minute);
    }

    public void setEndTime(int hourOfDay, int minute) {
        mEndTime = stringForTime(hourOfDay, minute);
    }

    /**
     * Maps Monday-first 0 to 6 onto Calendar numbering, 1 for Sunday through 7 for Saturday: 0
     * (Monday) becomes 2 and 6 (Sunday) becomes 1.
     */
    public static int convertDayIndexToSundayStart(int x) {
        return (x + 1) % 7 + 1;
    }

    /**
     * Inverse of the method above for inputs 1 to 7: 2 (Monday) becomes 0 and 1 (Sunday) becomes
     * 6, through the -1 case.
     */
    public static int convertDayIndexToMondayStart(int x) {
        int y = x - 2;
        return (y == -1) ? 6 : y;
    }

    /**
     * Every day starts false, and then each Calendar-numbered weekday is marked true; {1, 2} sets
     * keys 6 and 0. A null set leaves all days false.
     */
    public static SparseBooleanArray convertJobConfigWeekdays(Set<Integer> input) {
        SparseBooleanArray retVal = new SparseBooleanArray(MAX_DAYS);
        for (int i = 0; i < MAX_DAYS; i++) {
            retVal.put(i, false);
        }
        if (input != null) {
            for (Integer weekday : input) {
                retVal.put(convertDayIndexToMondayStart(weekday), true);
            }
        }
        return retVal;
    }

    /**
     * Always writes all seven entries, and a missing key prints false, so the output is a string
     * that getActiveDaysFrom reads back to the same map.
     */
    public static String convertActiveDaysToString(SparseBooleanArray activeDays) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ScheduleDevice.MAX_DAYS; i++) {
            builder.append(ScheduleDevice.DAY_NAMES[i]).append(ScheduleDevice.VALUE_DELIMITER).append(activeDays.get(i));
            if (i < ScheduleDevice.MAX_DAYS - 1) {
                builder.append(ScheduleDevice.DAY_DELIMITER);
            }
        }
        return builder.toString();
    }
}
