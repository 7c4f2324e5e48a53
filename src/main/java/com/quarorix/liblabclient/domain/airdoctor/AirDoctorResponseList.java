/*
 * A typed ArrayList of AirDoctorResponse values, created empty or filled with the elements of a
 * given collection.
 */
package com.quarorix.liblabclient.domain.airdoctor;

import java.util.ArrayList;
import java.util.Collection;

public class AirDoctorResponseList extends ArrayList<AirDoctorResponse> {
	private static final long serialVersionUID = 1L;
	
	public AirDoctorResponseList() {
		super();
	}
	
	public AirDoctorResponseList(Collection<AirDoctorResponse> c) {
		super(c);
	}

}
