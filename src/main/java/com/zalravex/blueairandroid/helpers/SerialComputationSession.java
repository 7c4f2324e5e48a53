/*
 * Tags a computation with the session id it started in and compares that id with its manager's
 * latest one, telling stale work from current work.
 */
package com.zalravex.blueairandroid.helpers;

public class SerialComputationSession {
    private final SerialComputationSessionManager manager;

    public SerialComputationSession(int sessionId, SerialComputationSessionManager manager) {
        this.sessionId = sessionId;
        this.manager = manager;
    }

    public final int sessionId;

    public boolean isDatedComputation() {
        return sessionId != manager.getCurrentSessionId();
    }

    public boolean isCurrentComputation() {
        return sessionId == manager.getCurrentSessionId();
    }
}
