/*
 * Carries one sensor reading across a Parcel: an id, a name, a value and a status as strings, plus
 * an indoor/outdoor flag. writeToParcel and the Parcel constructor must handle the fields in the
 * same order, four strings and then one byte, or reading will shift values into the wrong fields.
 * CREATOR is how Android rebuilds instances through that constructor. getType picks a label from
 * the indoor flag, and equals compares all five fields pairwise.
 */
package com.zalravex.blueairandroid.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalravex.blueairandroid.utilities.MiscUtils;

public class WearSensorDatum implements Parcelable {
	public static final Parcelable.Creator<WearSensorDatum> CREATOR
			= new Parcelable.Creator<WearSensorDatum>() {
		public WearSensorDatum createFromParcel(Parcel in) {
			return new WearSensorDatum(in);
		}

		public WearSensorDatum[] newArray(int size) {
			return new WearSensorDatum[size];
		}
	};

	public String sensorUuid;
	public String sensorName;
	public String value;
	public String status;
	public boolean indoor;//else outdoor

	public static final String OUTDOOR_SENSOR_TYPE = "AQI";
	public static final String INDOOR_SENSOR_TYPE = "PM 2.5";

	@Override
	public String toString() {
		return "WearSensorDatum{" +
				"sensorUuid='" + sensorUuid + '\'' +
				", sensorName='" + sensorName + '\'' +
				", value='" + value + '\'' +
				", status='" + status + '\'' +
				", indoor='" + indoor + '\'' +
				'}';
	}

	public WearSensorDatum(String sensorUuid, String sensorName, String value, String status, boolean indoor) {
		this.sensorUuid = sensorUuid;
		this.sensorName = sensorName;
		this.value = value;
		this.status = status;
		this.indoor = indoor;
	}

	/**
	 * Maps the flag to a label: true yields "PM 2.5" and false yields "AQI".
	 */
	public String getType() {
		return indoor ? INDOOR_SENSOR_TYPE : OUTDOOR_SENSOR_TYPE;
	}

	protected WearSensorDatum(Parcel in) {
		sensorUuid = in.readString();
		sensorName = in.readString();
		value = in.readString();
		status = in.readString();
		// Any non-zero byte reads as true, though writeToParcel only ever writes 1 or 0.
		indoor = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(sensorUuid);
		parcel.writeString(sensorName);
		parcel.writeString(value);
		parcel.writeString(status);
		parcel.writeByte((byte) (indoor ? 1 : 0));
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null && obj instanceof WearSensorDatum) {
			WearSensorDatum other = (WearSensorDatum) obj;
			// Boxing the flag with Boolean.valueOf lets it go through the same MiscUtils.equals
			// helper as the four strings; a subclass instance also passes the instanceof test
			// above.
			result = MiscUtils.equals(sensorUuid, other.sensorUuid)
					&& MiscUtils.equals(sensorName, other.sensorName)
					&& MiscUtils.equals(value, other.value)
					&& MiscUtils.equals(status, other.status)
					&& MiscUtils.equals(Boolean.valueOf(indoor), Boolean.valueOf(other.indoor));
		}
		return result;
	}
}
