/*
 * Holds an immutable low/high notification threshold for one sensor, with flags that record which
 * bounds are actually set. fromService turns a service NotificationThreshold into this type,
 * rounding its float bounds, and toService turns it back, writing only the bounds whose flag is
 * set. The list forms apply the single conversions item by item. The class also implements
 * Parcelable so it can be passed between Android components, and its equals and hashCode cover all
 * five fields.
 */
package com.zalravex.blueairandroid.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.quarorix.liblabclient.domain.NotificationThreshold;

import java.util.ArrayList;
import java.util.List;

public class DeviceNotifThresh implements Parcelable {
    public static final String SENSOR_VOC = "voc";
    public static final String SENSOR_TMP = "tmp";
    public static final String SENSOR_HUM = "hum";
    public static final String SENSOR_PM25 = "pm";
    /**
     * The four sensor keys that getSensorFlag and hasValue recognise.
     */
    public static final String[] sensors = new String[]{SENSOR_VOC, SENSOR_TMP, SENSOR_HUM, SENSOR_PM25};
    public static final String SENSOR_VOC_FLAG = "vocflag";
    public static final String SENSOR_TMP_FLAG = "tmpflag";
    public static final String SENSOR_HUM_FLAG = "humflag";
    public static final String SENSOR_PM25_FLAG = "pmflag";

    public final int low;
    public final int high;
    public final String sensor;
    public final boolean lowIsSet;
    public final boolean highIsSet;

    /**
     * A string matching none of the first three keys, including "pm" and any unknown key, maps to
     * "pmflag". A null sensor throws NullPointerException, because a switch on a String does that.
     */
    public static String getSensorFlag(String sensor) {
        switch (sensor) {
            case SENSOR_VOC:
                return SENSOR_VOC_FLAG;
            case SENSOR_TMP:
                return SENSOR_TMP_FLAG;
            case SENSOR_HUM:
                return SENSOR_HUM_FLAG;
            default:
                return SENSOR_PM25_FLAG;
        }
    }

    /**
     * Each factory marks only the bounds it is given as set; an unset bound is stored as 0.
     */
    public static DeviceNotifThresh minVal(String sensor, int value) {
        return new DeviceNotifThresh(sensor, true, value, false, 0);
    }

    public static DeviceNotifThresh maxVal(String sensor, int value) {
        return new DeviceNotifThresh(sensor, false, 0, true, value);
    }

    public static DeviceNotifThresh minMaxVal(String sensor, int valMin, int valMax) {
        return new DeviceNotifThresh(sensor, true, valMin, true, valMax);
    }

    public static DeviceNotifThresh emptyVal(String sensor) {
        return new DeviceNotifThresh(sensor, false, 0, false, 0);
    }

    @NonNull
    public static DeviceNotifThresh fromService(NotificationThreshold notif) {
        if (notif.low != null && notif.high != null) {
            return DeviceNotifThresh.minMaxVal(notif.sensor, Math.round(notif.low), Math.round(notif.high));
        } else if (notif.low != null) {
            return DeviceNotifThresh.minVal(notif.sensor, Math.round(notif.low));
        } else if (notif.high != null) {
            return DeviceNotifThresh.maxVal(notif.sensor, Math.round(notif.high));
        } else {
            return DeviceNotifThresh.emptyVal(notif.sensor);
        }
    }

    /**
     * A null list gives an empty list rather than null.
     */
    public static List<DeviceNotifThresh> fromService(List<NotificationThreshold> notifList) {
        List<DeviceNotifThresh> threshList = new ArrayList<>();
        if (notifList != null)
            for (NotificationThreshold notif : notifList) {
                threshList.add(fromService(notif));
            }
        return threshList;
    }

    public static List<NotificationThreshold> toService(List<DeviceNotifThresh> threshList) {
        List<NotificationThreshold> notifList = new ArrayList<>();
        if (threshList != null)
            for (DeviceNotifThresh thresh : threshList) {
                notifList.add(thresh.toService());
            }
        return notifList;
    }

    private DeviceNotifThresh(String sensor, boolean isLowVal, int lowVal, boolean isHighVal, int highVal) {
        this.lowIsSet = isLowVal;
        this.highIsSet = isHighVal;
        this.low = lowVal;
        this.high = highVal;
        this.sensor = sensor;
    }

    private DeviceNotifThresh(DeviceNotifThresh thresh) {
        this.lowIsSet = thresh.lowIsSet;
        this.highIsSet = thresh.highIsSet;
        this.low = thresh.low;
        this.high = thresh.high;
        this.sensor = thresh.sensor;
    }

    /**
     * A bound whose flag is false is left unassigned on the new NotificationThreshold, so emptyVal
     * sends only the sensor key.
     */
    public NotificationThreshold toService() {
        NotificationThreshold notif = new NotificationThreshold();
        notif.sensor = sensor;
        if (lowIsSet) {
            notif.low = (float) low;
        }
        if (highIsSet) {
            notif.high = (float) high;
        }
        return notif;
    }

    @Override
    public DeviceNotifThresh clone() {
        return new DeviceNotifThresh(this);
    }

    public boolean isEmpty() {
        return !hasValue();
    }

    /**
     * For voc and pm only an upper bound counts, so minVal("pm", 10) reports no value and isEmpty
     * returns true. The other sensors count either bound.
     */
    public boolean hasValue() {
        if (SENSOR_VOC.equals(sensor) || SENSOR_PM25.equals(sensor))
            return highIsSet;
        else return lowIsSet || highIsSet;
    }

    public String getSensorFlag() {
        return getSensorFlag(sensor);
    }

    @Override
    public String toString() {
        return "DeviceNotifThresh{" +
                "low=" + low +
                ", high=" + high +
                ", sensor='" + sensor + '\'' +
                ", lowIsSet=" + lowIsSet +
                ", highIsSet=" + highIsSet +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.low);
        dest.writeInt(this.high);
        dest.writeString(this.sensor);
        dest.writeByte(this.lowIsSet ? (byte) 1 : (byte) 0);
        dest.writeByte(this.highIsSet ? (byte) 1 : (byte) 0);
    }

    protected DeviceNotifThresh(Parcel in) {
        this.low = in.readInt();
        this.high = in.readInt();
        this.sensor = in.readString();
        this.lowIsSet = in.readByte() != 0;
        this.highIsSet = in.readByte() != 0;
    }

    public static final Parcelable.Creator<DeviceNotifThresh> CREATOR = new Parcelable.Creator<DeviceNotifThresh>() {
        @Override
        public DeviceNotifThresh createFromParcel(Parcel source) {
            return new DeviceNotifThresh(source);
        }

        @Override
        public DeviceNotifThresh[] newArray(int size) {
            return new DeviceNotifThresh[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceNotifThresh that = (DeviceNotifThresh) o;

        if (low != that.low) return false;
        if (high != that.high) return false;
        if (lowIsSet != that.lowIsSet) return false;
        if (highIsSet != that.highIsSet) return false;
        return sensor != null ? sensor.equals(that.sensor) : that.sensor == null;

    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal objects hash alike.
        int result = low;
        result = 31 * result + high;
        result = 31 * result + (sensor != null ? sensor.hashCode() : 0);
        result = 31 * result + (lowIsSet ? 1 : 0);
        result = 31 * result + (highIsSet ? 1 : 0);
        return result;
    }
}
