/*
 * Holds one answer choice: its id and text, the id of the question to go to next, and a
 * deselectOthers flag. clone makes a field-by-field copy. Every field is a string or a boolean, so
 * setting a copy's next id does not change the original.
 */
package com.quarorix.liblabclient.domain.airdoctor;

import java.io.Serializable;

public class AirDoctorQuestionResponse implements Serializable,Cloneable {
	private static final long serialVersionUID = 1L;
	
	public String responseId;
	public String responseText;
	public String nextQuestionId;
	public boolean deselectOthers;

	public String getResponseId() {
		return responseId;
	}

	public void setResponseId(String responseId) {
		this.responseId = responseId;
	}

	public String getResponseText() {
		return responseText;
	}

	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}
	
	public String getNextQuestionId() {
		return nextQuestionId;
	}

	public void setNextQuestionId(String nextQuestionId) {
		this.nextQuestionId = nextQuestionId;
	}
	
	public boolean isDeselectOthers() {
		return deselectOthers;
	}

	public void setDeselectOthers(boolean deselectOthers) {
		this.deselectOthers = deselectOthers;
	}

	/**
	 * Protected, yet AirDoctorQuestion.clone can call it because both classes share a package.
	 */
	protected AirDoctorQuestionResponse clone() {
		AirDoctorQuestionResponse airDoctorQuestionResponse = null;
		try {
			airDoctorQuestionResponse = (AirDoctorQuestionResponse) super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return airDoctorQuestionResponse;
	}
	
	public String toString() {
		return "AirDoctorQuestionResponse{" +
				"responseId='" + responseId + '\'' +
				", responseText='" + responseText + '\'' +
				", nextQuestionId=" + nextQuestionId +
				'}';
	}

}
