/*
 * Hands out numbered sessions: each call raises the counter, starting at 1, and makes every
 * earlier session dated.
 */
package com.zalravex.blueairandroid.helpers;

public class SerialComputationSessionManager {
    private int currentSessionId = 0;

    public SerialComputationSession generateNewSession() {
        currentSessionId++;
        return new SerialComputationSession(currentSessionId, this);
    }

    public int getCurrentSessionId() {
        return currentSessionId;
    }
}
