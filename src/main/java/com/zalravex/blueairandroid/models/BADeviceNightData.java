/*
 * Holds one device's night-mode schedule: start and end times as two-digit hour:minute strings,
 * active weekdays, LED brightness and fan speed, plus the device uuid and compatibility code.
 * Instances come from a cursor row, from a Parcel, or from validData, which replaces each invalid
 * field with a default. The valid* checks decide which fields survive, and isValid combines them.
 * getNightSchedule turns the data into a schedule object, and isInScheduledTime answers yes or no
 * for a given date.
 */
package com.zalravex.blueairandroid.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseBooleanArray;

import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.utilities.CursorUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.MiscUtils;

import java.util.Date;
import java.util.Set;
import java.util.regex.Pattern;

public class BADeviceNightData implements Parcelable {

    /**
     * An instance field, so it names the runtime class of each object, which differs for a
     * subclass.
     */
    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Seven entries, all true, that validData copies into keys 0 to 6 when no valid days exist.
     * The array is public and not final, so changing an entry changes those defaults.
     */
    public static boolean[] DEFAULT_ACTIVE_DAYS = new boolean[]{
            true, true, true, true, true, true, true};
    public static final String DEFAULT_START_TIME = "21:00";
    public static final String DEFAULT_END_TIME = "07:00";
    public static final int DEFAULT_BRIGHTNESS = 0;
    public static final int DEFAULT_FAN_SPEED = 1;

    /**
     * populateFromCursor reads five of these columns by name: start and end time, days of the
     * week, LED brightness and fan speed.
     */
    public static final String[] DEVICE_NIGHT_COLUMNS = new String[] {
            "devices._id",
            "n_active",
            "n_days_of_the_week",
            "n_end_time",
            "n_start_time",
            "n_fan_speed",
            "n_led_brightness",
            "n_fan_jobid",
            "n_brightness_jobid",
    };

    /**
     * Requires two digits, a colon and two digits: hours start with 0 to 2 and minutes run 00 to
     * 59. So "21:00" passes while "9:00" and "21:0" fail. isInScheduledTime also passes this
     * pattern to DeviceUtils.
     */
    private Pattern timeMatcher = Pattern.compile("^([0-2][0-9]):([0-5][0-9])$");

    @NonNull public final String uuid;
    /**
     * Private and handed out only as a clone by getActiveDays, so changes made through that getter
     * never reach this object.
     */
    @NonNull private final SparseBooleanArray activeDays;
    @NonNull public final String startTime;
    @NonNull public final String endTime;

    public final int compatCode;
    public final int brightness;
    public final int fanSpeed;

    /**
     * Stores every argument as given. activeDays is kept by reference, so later changes the caller
     * makes to that array show through this object.
     */
    public BADeviceNightData(String uuid, int compatCode, @NonNull String startTime,
                             @NonNull String endTime, @NonNull SparseBooleanArray activeDays,
                             int brightness, int fanSpeed) {
        this.uuid = uuid;
        this.compatCode = compatCode;
        this.startTime = startTime;
        this.endTime = endTime;
        this.activeDays = activeDays;
        this.brightness = brightness;
        this.fanSpeed = fanSpeed;
    }

    /**
     * Each field comes from oldData only if that field passes its own check, otherwise from the
     * default. A null oldData gives 21:00 to 07:00, brightness 0, fan speed 1 and every day active.
     */
    @SuppressWarnings("WrongConstant")
    public static BADeviceNightData validData(String uuid, int compatCode,
                                              @Nullable BADeviceNightData oldData) {
        String startTime;
        String endTime;
        int brightness;
        int fanSpeed;
        SparseBooleanArray activeDays;

        // For example, oldData with startTime "9:00" and endTime "06:30" yields 21:00 and 06:30,
        // since only the end time matches the pattern.
        startTime = (oldData != null && oldData.validStartTime()) ? oldData.startTime : DEFAULT_START_TIME;
        endTime = (oldData != null && oldData.validEndTime()) ? oldData.endTime : DEFAULT_END_TIME;
        brightness = (oldData != null && oldData.validBrightness()) ? oldData.brightness : DEFAULT_BRIGHTNESS;
        fanSpeed = (oldData != null && oldData.validFanspeed()) ? oldData.fanSpeed : DEFAULT_FAN_SPEED;
        // getActiveDays returns a clone, so the default fill below never touches oldData. An
        // invalid set, such as one with only false entries, is replaced by an empty array.
        activeDays = (oldData != null && oldData.validActiveDays()) ? oldData.getActiveDays() : new SparseBooleanArray();
        // Reached when oldData is null or has no day set to true; then all seven days are filled
        // from DEFAULT_ACTIVE_DAYS.
        if (activeDays.size() == 0) {
            for(int i = 0; i< BADeviceNightData.DEFAULT_ACTIVE_DAYS.length; i++) {
                activeDays.put(i, BADeviceNightData.DEFAULT_ACTIVE_DAYS[i]);
            }
        }

        return new BADeviceNightData(uuid, compatCode, startTime, endTime, activeDays, brightness, fanSpeed);
    }

    /**
     * Reads the current row without moving the cursor; a null cursor gives null. Values are stored
     * unchecked, and the valid* methods later reject null times and CursorUtils' error int.
     */
    public static BADeviceNightData populateFromCursor(Cursor c, String uuid, int compatCode) {
        BADeviceNightData dnd = null;

        if (c != null) {
            dnd = new BADeviceNightData(
                    uuid, compatCode,
                    CursorUtils.getString("n_start_time", c),
                    CursorUtils.getString("n_end_time", c),
                    CursorUtils.INSTANCE.getWeekDays("n_days_of_the_week", c),
                    CursorUtils.INSTANCE.getInt("n_led_brightness", c),
                    CursorUtils.INSTANCE.getInt("n_fan_speed", c)
            );
        }

        return dnd;
    }

    public SparseBooleanArray getActiveDays() {
        return activeDays.clone();
    }

    /**
     * Aware devices get brightness only; Sense and Classic also get fan speeds; any other device
     * gets the base schedule. The Aware check comes first. Each night value is paired with the
     * matching value from ds, which must not be null.
     */
    @NonNull
    public ScheduleDevice getNightSchedule(BADeviceSettingsData ds) {
        if (DeviceUtils.INSTANCE.isAware(compatCode)) {
            return new ScheduleAware(startTime, endTime, activeDays, brightness, ds.brightness);
        } else if(DeviceUtils.INSTANCE.isSense(compatCode) || DeviceUtils.INSTANCE.isClassic(this.compatCode)) {
            return new ScheduleSense(startTime, endTime, activeDays, brightness, ds.brightness,
                    fanSpeed, ds.fanSpeed);
        } else {
            return new ScheduleDevice(startTime, endTime, activeDays, brightness, ds.brightness);
        }
    }

    /**
     * True for non-null text that matches timeMatcher, such as "07:00"; the outcome is also
     * logged.
     */
    public boolean validStartTime() {
        Log.d(LOG_TAG, "Start time !null: " + (startTime != null) + "\n" +
                "TIME MATCHER IS: " + (startTime != null && timeMatcher.matcher(startTime).matches()));
        return startTime != null && timeMatcher.matcher(startTime).matches();
    }

    public boolean validEndTime() {
        Log.d(LOG_TAG, "Start time !null: " + (endTime != null) + "\n" +
                "TIME MATCHER IS: " + (endTime != null && timeMatcher.matcher(endTime).matches()));
        return endTime != null && timeMatcher.matcher(endTime).matches();
    }

    /**
     * Needs at least one day set to true, so an array holding only false entries fails.
     */
    public boolean validActiveDays() {
        return activeDays != null && activeDays.indexOfValue(true) >= 0;
    }

    /**
     * Rejects brightness only when it equals CursorUtils' error int; any other number passes, as
     * with validFanspeed below.
     */
    public boolean validBrightness() {
        return this.brightness != CursorUtils.getHACKY_ERROR_INT();
    }

    public boolean validFanspeed() {
        return this.fanSpeed != CursorUtils.getHACKY_ERROR_INT();
    }

    /**
     * A null date gives false. Otherwise the active days are mapped to days of the week, and
     * DeviceUtils decides whether d falls between startTime and endTime, reading them with
     * timeMatcher.
     */
    public boolean isInScheduledTime(Date d) {
        Log.d("mew", "isInScheduledTime: date = " + d);
        return d != null
                && DeviceUtils.INSTANCE.isInNightModeScheduledTime(
                        d,
                        DeviceUtils.INSTANCE.mapNightModeActiveDaysToDaysOfWeek(activeDays),
                        startTime,
                        endTime,
                        timeMatcher
                );
    }

    /**
     * Fan speed is checked only for non-Aware devices, since getNightSchedule gives Aware devices
     * no fan speed.
     */
    public boolean isValid() {
        return validStartTime() && validEndTime() && validActiveDays() && validBrightness()
                && (DeviceUtils.INSTANCE.isAware(compatCode) || validFanspeed());
    }

    /**
     * Returns a new object with each invalid field replaced by its default; uuid and compatCode
     * carry over unchanged.
     */
    public BADeviceNightData getValidData() {
        return BADeviceNightData.validData(uuid, compatCode, this);
    }

    /* model methods */

    @Override
    public String toString() {
        return "BADeviceNightData{" +
                "uuid='" + uuid + '\'' +
                ", compatCode=" + compatCode +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", activeDays=" + activeDays +
                ", brightness=" + brightness +
                ", fanSpeed=" + fanSpeed +
                '}';
    }

    /**
     * uuid and compatCode are not compared. Days are compared by this object's keys once both
     * sizes match, and a key missing from the other array reads as false. So {0:true, 1:false}
     * equals {0:true, 2:false}.
     */
    @Override
    public boolean equals(Object obj) {
        boolean eq = false;

        if (obj instanceof BADeviceNightData) {
            BADeviceNightData nd = (BADeviceNightData) obj;
            eq = fanSpeed == nd.fanSpeed
                    && brightness == nd.brightness
                    && activeDays.size() == nd.activeDays.size()
                    && MiscUtils.equals(startTime, nd.startTime)
                    && MiscUtils.equals(endTime, nd.endTime);

            for (int i = 0; eq && i < activeDays.size(); i++) {
                int key = activeDays.keyAt(i);
                eq = activeDays.get(key) == nd.activeDays.get(key);
            }
        }

        return eq;
    }

    /* Parcelable Methods */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor's reads field by field.
        dest.writeString(this.uuid);
        dest.writeInt(this.compatCode);
        dest.writeString(this.startTime);
        dest.writeString(this.endTime);
        dest.writeSparseBooleanArray(this.activeDays);
        dest.writeInt(this.brightness);
        dest.writeInt(this.fanSpeed);
    }

    /**
     * Field initializers still run here, so timeMatcher and LOG_TAG are set up for parcelled
     * copies too.
     */
    protected BADeviceNightData(Parcel in) {
        this.uuid = in.readString();
        this.compatCode = in.readInt();
        this.startTime = in.readString();
        this.endTime = in.readString();
        this.activeDays = in.readSparseBooleanArray();
        this.brightness = in.readInt();
        this.fanSpeed = in.readInt();
    }

    /**
     * Lets Android rebuild single objects and arrays of them from a Parcel.
     */
    public static final Creator<BADeviceNightData> CREATOR = new Creator<BADeviceNightData>() {
        @Override
        public BADeviceNightData createFromParcel(Parcel source) {
            return new BADeviceNightData(source);
        }

        @Override
        public BADeviceNightData[] newArray(int size) {
            return new BADeviceNightData[size];
        }
    };
}
