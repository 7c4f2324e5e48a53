/*
 * Extends ScheduleDevice only to change how it is registered with an IndoorService; all schedule
 * data and checks come from the base class.
 */
package com.zalravex.blueairandroid.models;

import android.util.SparseBooleanArray;

import com.zalravex.blueairandroid.services.IndoorService;

public class ScheduleAware extends ScheduleDevice {
    public ScheduleAware(){
        super();
    }

    public ScheduleAware(String startTime, String endTime, SparseBooleanArray activeDays, int brightnessLevelActive,
            int brightnessLevelInactive) {
        super(startTime, endTime, activeDays, brightnessLevelActive, brightnessLevelInactive);
    }

    @Override
    public void addToServiceSync(IndoorService mService, String uuid, boolean includeSyncToService) {
        super.addToServiceSync(mService, uuid, includeSyncToService);

        mService.addAwareScheduledJob(uuid, this, includeSyncToService);
    }
}
