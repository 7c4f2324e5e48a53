/*
 * Holds an immutable snapshot of a device's user settings (fan speed, auto mode, LED brightness,
 * child lock, night mode and linked device) with the device's uuid and compatibility code.
 * Instances come from a database cursor or createNoData, and each change goes through an update
 * method that returns a new copy. getAutoModeType combines the compatibility code with the link
 * state to decide whether auto mode applies, and equalsSetting compares one setting group at a
 * time. The object is Parcelable, with booleans written as ints.
 */
package com.zalravex.blueairandroid.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;

import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.utilities.CursorUtils;
import com.zalravex.blueairandroid.utilities.MiscUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BADeviceSettingsData implements Parcelable{

    /**
     * Allowed results of getAutoModeType, checked only at compile time through the IntDef.
     */
    @IntDef({AUTO_MODE_NOT_AVAILABLE, AUTO_MODE_ON, AUTO_MODE_OFF})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AutoModeType{}
    public static final int AUTO_MODE_NOT_AVAILABLE = 0;
    public static final int AUTO_MODE_ON = 1;
    public static final int AUTO_MODE_OFF = 2;

  /**
   * Projection for the settings query; populateFromCursor reads every column except the id by
   * name.
   */
  public static final String[] DEVICE_DATA_SENSE_LIST_COLUMNS = new String[]{
    "devices._id",
          "s_fan_speed",
          "s_auto",
          "s_linked_device",
          "last_sync_date",
          "s_led_brightness",
          "s_childlock",
          "n_active"
  };

    public final String uuid;
    public final boolean autoMode;
    public final int fanSpeed;
    public final int brightness;
    public final boolean childLock;
    public final boolean nightMode;
    public final String linkedUuid;
    /**
     * Passed to DeviceUtils to decide which features a device has; supplied by the caller, never
     * read from the cursor.
     */
    public final int compatCode;

  /**
   * Returns null for a null cursor. Auto mode is stored as a string and interpreted by
   * DeviceUtils, while child lock and night mode are read with false as the given default.
   */
  public static BADeviceSettingsData populateFromCursor(Cursor cursor, String uuid, int compatCode) {
      BADeviceSettingsData data = null;

      if (cursor != null) {
          int fanSpeed = CursorUtils.INSTANCE.getInt("s_fan_speed", cursor);
          boolean autoMode = DeviceUtils.INSTANCE.getIsAutoModeSettingOn(CursorUtils.getString("s_auto", cursor));
          int brightness = CursorUtils.INSTANCE.getInt("s_led_brightness", cursor);
          boolean childLock = CursorUtils.INSTANCE.getBoolean("s_childlock", cursor, false);
          boolean isNightMode = CursorUtils.INSTANCE.getBoolean("n_active", cursor, false);
          String linkedDeviceUuid = CursorUtils.getString("s_linked_device", cursor);

          data = new BADeviceSettingsData(uuid, compatCode, fanSpeed, autoMode, brightness, childLock, isNightMode, linkedDeviceUuid);
      }
      return data;
  }

  /**
   * Numeric fields and the link get the error sentinels and the booleans are false.
   */
  public static BADeviceSettingsData createNoData(String uuid, int compatCode) {
    int fanSpeed = CursorUtils.getHACKY_ERROR_INT();
    int brightness = CursorUtils.getHACKY_ERROR_INT();
    String linkedUuid = CursorUtils.getHACKY_ERROR_STRING();

    return new BADeviceSettingsData(uuid, compatCode, fanSpeed, false, brightness, false, false, linkedUuid);
  }

  public BADeviceSettingsData(String uuid, int compatCode, int fanSpeed, boolean autoMode, int brightness, boolean childLock, boolean nightMode, String linkedUuid) {
    this.uuid = uuid;
      this.compatCode = compatCode;
    this.fanSpeed = fanSpeed;
      this.autoMode = autoMode;
      this.brightness = brightness;
      this.childLock = childLock;
      this.nightMode = nightMode;
      this.linkedUuid = linkedUuid;
  }

  /**
   * Example: a fanSpeed of 2 with every other field missing still counts as data.
   */
  public boolean hasData() {
    // Auto mode, child lock and night mode could be false, so we don't take them into account
    return !(
      this.fanSpeed == CursorUtils.getHACKY_ERROR_INT() &&
        this.brightness == CursorUtils.getHACKY_ERROR_INT() &&
        (linkedUuid == null || linkedUuid.isEmpty())
    );
  }

  /**
   * Each update method copies every field and replaces one, so instances are never changed and
   * callers must keep the returned object.
   */
  public BADeviceSettingsData updateFanSpeed(int fanSpeed) {
    return new BADeviceSettingsData(uuid, compatCode, fanSpeed, autoMode, brightness, childLock, nightMode, linkedUuid);
  }

  public BADeviceSettingsData updateAutoMode(boolean autoMode) {
    return new BADeviceSettingsData(uuid, compatCode, fanSpeed, autoMode, brightness, childLock, nightMode, linkedUuid);
  }

  public BADeviceSettingsData updateBrightness(int brightness) {
    return new BADeviceSettingsData(uuid, compatCode, fanSpeed, autoMode, brightness, childLock, nightMode, linkedUuid);
  }

  public BADeviceSettingsData updateChildLock(boolean childLock) {
    return new BADeviceSettingsData(uuid, compatCode, fanSpeed, autoMode, brightness, childLock, nightMode, linkedUuid);
  }

  public BADeviceSettingsData updateNightMode(boolean nightMode) {
    return new BADeviceSettingsData(uuid, compatCode, fanSpeed, autoMode, brightness, childLock, nightMode, linkedUuid);
  }

  public BADeviceSettingsData updateLinkedUuid(String linkedUuid) {
    return new BADeviceSettingsData(uuid, compatCode, fanSpeed, autoMode, brightness, childLock, nightMode, linkedUuid);
  }

    public boolean isLinked() {
      return linkedUuid != null && !linkedUuid.isEmpty();
    }

    /**
     * Auto mode applies only to devices that are not aware and either have a classic sensor board
     * or are linked; autoMode then picks ON or OFF. For example, a linked non-aware device with
     * autoMode false gives AUTO_MODE_OFF, while any aware device gives AUTO_MODE_NOT_AVAILABLE.
     */
    public @AutoModeType int getAutoModeType(){
      return !DeviceUtils.INSTANCE.isAware(compatCode) &&
              (DeviceUtils.INSTANCE.isClassicWithSensorBoard(compatCode) || isLinked()) ? autoMode ? AUTO_MODE_ON : AUTO_MODE_OFF : AUTO_MODE_NOT_AVAILABLE;
    }

  /**
   * Compares only the six setting values, ignoring uuid and compatCode, so two devices with
   * identical settings are equal; hashCode uses the same six fields, keeping the two consistent.
   */
  @Override
  public boolean equals(final Object o) {
      boolean isEqual = false;
      if (o instanceof BADeviceSettingsData) {
          BADeviceSettingsData that = (BADeviceSettingsData) o;
          if (this.fanSpeed == that.fanSpeed &&
                  this.autoMode == that.autoMode &&
                  this.brightness == that.brightness &&
                  this.childLock == that.childLock &&
                  this.nightMode == that.nightMode &&
                  MiscUtils.equals(this.linkedUuid, that.linkedUuid)) {
              isEqual = true;
          }
      }
      return isEqual;
  }

  @Override
  public int hashCode() {
      int result = fanSpeed;
      result = 31 * result + (autoMode ? 1 : 0);
      result = 31 * result + brightness;
      result = 31 * result + (childLock ? 1 : 0);
      result = 31 * result + (nightMode ? 1 : 0);
      result = 31 * result + (linkedUuid != null ? linkedUuid.hashCode() : 0);
      return result;
  }

  /**
   * Compares one setting group picked by deviceSettingType, and only when both objects share a
   * uuid. The auto mode group (1) also compares fan speed, and an unmatched type returns false.
   */
  public boolean equalsSetting(final BADeviceSettingsData deviceSettings, @DeviceUtils.DeviceSetting int deviceSettingType) {
      boolean isEqual = false;
      if (deviceSettings != null && MiscUtils.equals(this.uuid, deviceSettings.uuid)) {
          switch (deviceSettingType){
              case 1:
                  //process auto mode
                  isEqual = this.fanSpeed == deviceSettings.fanSpeed &&
                          this.autoMode == deviceSettings.autoMode;
                  break;
              case 2:
                  //process light
                  isEqual = this.brightness == deviceSettings.brightness;
                  break;
              case 3:
                  //process childlock
                  isEqual = this.childLock == deviceSettings.childLock;
                  break;
              case 4:
                  //process night mode
                  isEqual = this.nightMode == deviceSettings.nightMode;
                  break;
              case 5:
                  //process link
                  isEqual = MiscUtils.equals(this.linkedUuid, deviceSettings.linkedUuid);
                  break;
          }
      }
      return isEqual;
  }

  @Override
  public String toString() {
    return "BADeviceSettingsData{" +
            "uuid='" + uuid + '\'' +
            "compatCode='" + compatCode + '\'' +
            ", autoMode=" + autoMode +
            ", fanSpeed=" + fanSpeed +
            ", brightness=" + brightness +
            ", childLock=" + childLock +
            ", nightMode=" + nightMode +
            ", linkedUuid=" + linkedUuid +
            '}';
  }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor; booleans go out as 1 or 0 and read back
        // as true only for 1.
        dest.writeString(this.uuid);
        dest.writeInt(this.compatCode);
        dest.writeInt(this.fanSpeed);
        dest.writeInt(this.autoMode ? 1 : 0);
        dest.writeInt(this.brightness);
        dest.writeInt(this.childLock ? 1 : 0);
        dest.writeInt(this.nightMode ? 1 : 0);
        dest.writeString(this.linkedUuid);
    }

    protected BADeviceSettingsData(Parcel in) {
        this.uuid = in.readString();
        // The raw int is passed through DeviceUtils.castDeviceCompatibility before being stored.
        this.compatCode = DeviceUtils.INSTANCE.castDeviceCompatibility(in.readInt());
        this.fanSpeed = in.readInt();
        this.autoMode = in.readInt() == 1;
        this.brightness = in.readInt();
        this.childLock = in.readInt() == 1;
        this.nightMode = in.readInt() == 1;
        this.linkedUuid = in.readString();
    }

    public static final Parcelable.Creator<BADeviceSettingsData> CREATOR = new Parcelable.Creator<BADeviceSettingsData>() {
        @Override
        public BADeviceSettingsData createFromParcel(Parcel source) {
            return new BADeviceSettingsData(source);
        }

        @Override
        public BADeviceSettingsData[] newArray(int size) {
            return new BADeviceSettingsData[size];
        }
    };
}
