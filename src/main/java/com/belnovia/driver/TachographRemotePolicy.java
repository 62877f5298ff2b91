package com.belnovia.driver;

final class TachographRemotePolicy {
    enum Action { NONE, ATTACH, START }

    /**
     * Only a 32-character lower-case hex request key, while connected with a card present and no
     * upload pending, can lead to an action. A running download for the current or for another
     * non-empty request is left alone; otherwise attach if a download is running, else start.
     */
    static Action action(String requestKey, String currentRequestKey,
            boolean connected, boolean downloadActive, boolean uploadPending) {
        if (requestKey == null || !requestKey.matches("[a-f0-9]{32}")
                || !connected || uploadPending) return Action.NONE;
        if (requestKey.equals(currentRequestKey) && downloadActive) {
            return Action.NONE;
        }
        if (currentRequestKey != null && !currentRequestKey.isEmpty()
                && !requestKey.equals(currentRequestKey) && downloadActive) return Action.NONE;
        return downloadActive ? Action.ATTACH : Action.START;
    }
}
