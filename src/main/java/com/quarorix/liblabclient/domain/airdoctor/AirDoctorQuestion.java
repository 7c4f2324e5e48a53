/*
 * Holds one question: its id and text, whether several answers may be chosen, and its responses,
 * each naming the id of the question that follows. updateAllNextQuestionIds points every response
 * at one question. clone copies the question and each of its responses, so changes to the copy's
 * responses leave the original alone.
 */
package com.quarorix.liblabclient.domain.airdoctor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AirDoctorQuestion implements Serializable,Cloneable {
	private static final long serialVersionUID = 1L;
	
	public String questionId;
	public String questionText;
	public List<AirDoctorQuestionResponse> responses;
	public boolean multipleAnswers;
	
	public String getQuestionId() {
		return questionId;
	}
	
	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}
	
	public String getQuestionText() {
		return questionText;
	}
	
	public void setQuestionText(String questionText) {
		this.questionText = questionText;
	}

	public boolean isMultipleAnswers() {
		return multipleAnswers;
	}

	public void setMultipleAnswers(boolean multipleAnswers) {
		this.multipleAnswers = multipleAnswers;
	}

	public List<AirDoctorQuestionResponse> getResponses() {
		return responses;
	}
	
	public void setResponses(List<AirDoctorQuestionResponse> responses) {
		this.responses = responses;
	}
	
	/**
	 * Changes the responses in place, so whichever answer is picked, the flow goes on to
	 * updatedQuestionId.
	 */
	public void updateAllNextQuestionIds(String updatedQuestionId) {
		for (AirDoctorQuestionResponse response : getResponses()) {
			response.setNextQuestionId(updatedQuestionId);
		}
	}
	
	public AirDoctorQuestion clone() {
		AirDoctorQuestion airDoctorQuestion = null;
		try {
			// super.clone copies fields shallowly, so the copy would share the original's response
			// list; the loop below swaps in a new list of cloned responses.
			airDoctorQuestion = (AirDoctorQuestion) super.clone();
			
			List<AirDoctorQuestionResponse> responses = airDoctorQuestion.getResponses();
			List<AirDoctorQuestionResponse> clonedResponses = new ArrayList<AirDoctorQuestionResponse>();
			for (AirDoctorQuestionResponse airDoctorQuestionResponse : responses) {
				clonedResponses.add(airDoctorQuestionResponse.clone());
			}
			airDoctorQuestion.setResponses(clonedResponses);
		} catch (CloneNotSupportedException e) {
		}
		return airDoctorQuestion;
	}
	
	@Override
	public String toString() {
		return "AirDoctorQuestion{" +
				"questionId=" + questionId +
				", questionText='" + questionText + '\'' +
				", responses=" + responses.toString() +
				'}';
	}

}
