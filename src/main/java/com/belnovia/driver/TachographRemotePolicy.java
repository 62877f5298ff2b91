package com.belnovia.driver;

final class TachographRemotePolicy {
    enum Action { NONE, ATTACH, START }

    /**
     * Only a 32-character lower-case hex id with a remote request and no local work in progress
     * can lead to an action. An attached session for the same or for another non-empty assignment
     * is left alone; otherwise attach if attached locally, else start.
     */
    static Action action(String assignmentId, String activeAssignmentId,
            boolean remoteRequest, boolean localAttached, boolean localWorkInProgress) {
        if (assignmentId == null || !assignmentId.matches("[a-f0-9]{32}")
                || !remoteRequest || localWorkInProgress) return Action.NONE;
        if (assignmentId.equals(activeAssignmentId) && localAttached) {
            return Action.NONE;
        }
        if (activeAssignmentId != null && !activeAssignmentId.isEmpty()
                && !assignmentId.equals(activeAssignmentId) && localAttached) return Action.NONE;
        return localAttached ? Action.ATTACH : Action.START;
    }
}
