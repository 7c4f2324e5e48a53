/*
 * A typed ArrayList of question responses, created empty or filled with the elements of a given
 * collection.
 */
package com.quarorix.liblabclient.domain.airdoctor;

import java.util.ArrayList;
import java.util.Collection;

public class AirDoctorQuestionResponseList extends ArrayList<AirDoctorQuestionResponse> {
	private static final long serialVersionUID = 1L;
	
	public AirDoctorQuestionResponseList() {
		super();
	}
	
	public AirDoctorQuestionResponseList(Collection<AirDoctorQuestionResponse> c) {
		super(c);
	}

}
