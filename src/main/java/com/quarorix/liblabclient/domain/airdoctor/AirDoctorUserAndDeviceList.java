/*
 * A typed ArrayList of AirDoctorUserAndDevice values, created empty or filled with the elements of
 * a given collection.
 */
package com.quarorix.liblabclient.domain.airdoctor;

import java.util.ArrayList;
import java.util.Collection;

public class AirDoctorUserAndDeviceList extends ArrayList<AirDoctorUserAndDevice> {
	private static final long serialVersionUID = 1L;
	
	public AirDoctorUserAndDeviceList() {
		super();
	}
	
	public AirDoctorUserAndDeviceList(Collection<AirDoctorUserAndDevice> c) {
		super(c);
	}

}
