/*
 * Maps question ids to questions and works across all of them. replaceNextQuestionIds redirects
 * responses from one target id to another, and clone returns a map whose questions and responses
 * are copies.
 */
package com.quarorix.liblabclient.domain.airdoctor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AirDoctorQuestionMap extends HashMap<String, AirDoctorQuestion> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Example: with currentId q2 and updatedId q5, every response in any question whose next id is
	 * q2 is set to q5, and other responses keep theirs.
	 */
	public void replaceNextQuestionIds(String currentId, String updatedId) {
		Set<Entry<String, AirDoctorQuestion>> entrySet = entrySet();
		for (Entry<String, AirDoctorQuestion> questionEntry : entrySet) {
			for (AirDoctorQuestionResponse airDoctorResponse : questionEntry.getValue().getResponses()) {
				if (airDoctorResponse.nextQuestionId.equals(currentId)) {
					airDoctorResponse.setNextQuestionId(updatedId);
				}
			}
		}
	}
	
	public AirDoctorQuestionMap clone() {
		AirDoctorQuestionMap airDoctorQuestionMap = (AirDoctorQuestionMap) super.clone();
		Set<Entry<String, AirDoctorQuestion>> questionSet = airDoctorQuestionMap.entrySet();
		// Copies are gathered here and put back afterwards, so the loop never writes to the map it
		// is iterating.
		Map<String, AirDoctorQuestion> clonedQuestions = new HashMap<String, AirDoctorQuestion>();
		for (Entry<String, AirDoctorQuestion> questionEntry : questionSet) {
			clonedQuestions.put(questionEntry.getKey(), questionEntry.getValue().clone());
		}
		airDoctorQuestionMap.putAll(clonedQuestions);
		return airDoctorQuestionMap;
	}
	
	
}
