/*
 * Mutable holder for seven string properties of a device: IP address, MAC address, id, name,
 * model, compatibility and time zone. It implements Parcelable so Android components can pass it
 * through a Parcel. The Parcel constructor reads the strings back in exactly the order
 * writeToParcel writes them, so adding or reordering a field means changing both places together.
 * equals and hashCode both use all seven fields, so instances that compare equal also hash alike.
 */
package com.zalravex.blueairandroid.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalravex.blueairandroid.utilities.MiscUtils;

public class DeviceInformation implements Parcelable {

	private static final String LOG_TAG = DeviceInformation.class.getSimpleName();

	private String 				mIpAddress;
	private String 				mMacAddress;
	private String 				mId;
	private String 				mName;
	private String 				mModel;
	private String 				mCompatibility;
	private String				mTimeZone;

	/**
	 * All seven parameters are strings taken by position, so swapping two arguments still compiles
	 * and silently stores values in the wrong fields.
	 */
	public DeviceInformation(String mIpAddress, String mMacAddress, String mId, String mName, String mModel, String mCompatibility, String mTimeZone) {
		this.mIpAddress = mIpAddress;
		this.mMacAddress = mMacAddress;
		this.mId = mId;
		this.mName = mName;
		this.mModel = mModel;
		this.mCompatibility = mCompatibility;
		this.mTimeZone = mTimeZone;
	}

	/**
	 * Builds a new instance from the same field values; because Strings are immutable, calling
	 * setters on the copy leaves the original unchanged.
	 */
	public DeviceInformation copy() {
		return new DeviceInformation(this.mIpAddress, this.mMacAddress, this.mId, this.mName, this.mModel, this.mCompatibility, this.mTimeZone);
	}

	public String getIpAddress() {
		return this.mIpAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.mIpAddress = ipAddress;
	}

	public String getMacAddress() {
		return this.mMacAddress;
	}

	public void setMacAddress(String macAddress) {
		this.mMacAddress = macAddress;
	}

	public String getId() {
		return this.mId;
	}

	public String getName() {
		return this.mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getModel() {
		return this.mModel;
	}

	public void setModel(String model) {
		this.mModel = model;
	}

	public String getCompatibility() {
		return this.mCompatibility;
	}

	public void setCompatiblity(String compatibility) {
		this.mCompatibility = compatibility;
	}

	public String getTimeZone() {
		return mTimeZone;
	}

	public void setTimeZone(String timeZone) {
		this.mTimeZone = timeZone;
	}

	public void setId(String id) {
		this.mId = id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DeviceInformation that = (DeviceInformation) o;

		// Every field takes part in the comparison, matching the fields hashCode combines, which
		// keeps equal objects hashing alike.
		return MiscUtils.equals(this.mIpAddress, that.mIpAddress)
			&& MiscUtils.equals(this.mMacAddress, that.mMacAddress)
			&& MiscUtils.equals(this.mId, that.mId)
			&& MiscUtils.equals(this.mName, that.mName)
			&& MiscUtils.equals(this.mModel, that.mModel)
			&& MiscUtils.equals(this.mCompatibility, that.mCompatibility)
			&& MiscUtils.equals(this.mTimeZone, that.mTimeZone);
	}

	@Override
	public int hashCode() {
		// Each step multiplies the running result by 31 and adds the next field's hash, and a null
		// field adds 0; if every field is null, the result is 0.
		int result = mIpAddress != null ? mIpAddress.hashCode() : 0;
		result = 31 * result + (mMacAddress != null ? mMacAddress.hashCode() : 0);
		result = 31 * result + (mId != null ? mId.hashCode() : 0);
		result = 31 * result + (mName != null ? mName.hashCode() : 0);
		result = 31 * result + (mModel != null ? mModel.hashCode() : 0);
		result = 31 * result + (mCompatibility != null ? mCompatibility.hashCode() : 0);
		result = 31 * result + (mTimeZone != null ? mTimeZone.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "DeviceInformation{" +
				"mIpAddress='" + mIpAddress + '\'' +
				", mMacAddress='" + mMacAddress + '\'' +
				", mId='" + mId + '\'' +
				", mName='" + mName + '\'' +
				", mModel='" + mModel + '\'' +
				", mCompatibility='" + mCompatibility + '\'' +
				", mTimeZone='" + mTimeZone + '\'' +
				'}';
	}

	// Region - Parcelable

	DeviceInformation(Parcel parcel) {
		// The read order (IP, MAC, id, name, model, compatibility, time zone) must mirror
		// writeToParcel, or each value lands in the wrong field.
		this.setIpAddress(parcel.readString());
		this.setMacAddress(parcel.readString());
		this.setId(parcel.readString());
		this.setName(parcel.readString());
		this.setModel(parcel.readString());
		this.setCompatiblity(parcel.readString());
		this.setTimeZone(parcel.readString());
	}

	/**
	 * Android looks up this static CREATOR to rebuild instances from a Parcel and to allocate
	 * typed arrays of them.
	 */
	public static final Creator<DeviceInformation> CREATOR = new Creator<DeviceInformation>() {
		public DeviceInformation createFromParcel(Parcel in) {
			return new DeviceInformation(in);
		}

		public DeviceInformation[] newArray(int size) {
			return new DeviceInformation[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because the object carries only strings and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here defines the layout that the Parcel constructor reads back.
		dest.writeString(this.getIpAddress());
		dest.writeString(this.getMacAddress());
		dest.writeString(this.getId());
		dest.writeString(this.getName());
		dest.writeString(this.getModel());
		dest.writeString(this.getCompatibility());
		dest.writeString(this.getTimeZone());
	}

	// Endregion - Parcelable
}
