/*
 * Holds a schedule entry that adds two fan levels, one for the active window and one for the
 * inactive window, on top of the fields kept by ScheduleDevice. The full constructor hands the
 * shared fields to the superclass and then forces both fan levels into the 0 to 4 range, while the
 * setters store values as given. addToServiceSync runs the superclass registration before handing
 * this object to the service as a sense job.
 */
package com.zalravex.blueairandroid.models;

import android.util.SparseBooleanArray;

import com.zalravex.blueairandroid.services.IndoorService;

public class ScheduleSense extends ScheduleDevice {
    /**
     * Fallbacks that checkFanLevel substitutes when a level falls outside
     * SANE_MIN_FANSPEED..SANE_MAX_FANSPEED, both bounds inclusive.
     */
    private static final int SANE_DEFAULT_ACTIVE_FANSPEED = 1;
    private static final int SANE_DEFAULT_INACTIVE_FANSPEED = 0;
    private static final int SANE_MAX_FANSPEED = 4;
    private static final int SANE_MIN_FANSPEED = 0;

    private int mFanLevelActive = 2;
    private int mFanLevelInactive = 0;

    public ScheduleSense() {
    }

    public ScheduleSense(String startTime, String endTime, SparseBooleanArray activeDays, int speedLevelActive,
                         int speedLevelInactive, int fanLevelActive, int fanLevelInactive) {
        super(startTime, endTime, activeDays, speedLevelActive, speedLevelInactive);
        mFanLevelActive = fanLevelActive;
        mFanLevelInactive = fanLevelInactive;
        checkFanLevel();
    }

    /**
     * Each level outside 0..4 is replaced by its own fallback, and in-range values, including both
     * bounds, are kept. For example, an active level of 7 becomes 1, an inactive level of -1
     * becomes 0, and an active level of 4 stays 4.
     */
    private void checkFanLevel() {
        mFanLevelActive = mFanLevelActive > SANE_MAX_FANSPEED || mFanLevelActive < SANE_MIN_FANSPEED ? SANE_DEFAULT_ACTIVE_FANSPEED : mFanLevelActive;
        mFanLevelInactive = mFanLevelInactive > SANE_MAX_FANSPEED || mFanLevelInactive < SANE_MIN_FANSPEED ? SANE_DEFAULT_INACTIVE_FANSPEED : mFanLevelInactive;
    }

    public int getFanLevelActive() {
        return mFanLevelActive;
    }

    public void setFanLevelActive(int fanLevelActive) {
        mFanLevelActive = fanLevelActive;
    }

    public int getFanLevelInactive() {
        return mFanLevelInactive;
    }

    public void setFanLevelInactive(int fanLevelInactive) {
        mFanLevelInactive = fanLevelInactive;
    }

    @Override
    public void addToServiceSync(IndoorService service, String uuid, boolean activeSchedule) {
        // The superclass registration runs first, then the service receives this instance with the
        // same uuid and flag.
        super.addToServiceSync(service, uuid, activeSchedule);
        service.addSenseScheduledJob(uuid, this, activeSchedule);
    }
}
