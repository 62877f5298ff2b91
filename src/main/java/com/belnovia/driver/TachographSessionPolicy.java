package com.belnovia.driver;

final class TachographSessionPolicy {
    private TachographSessionPolicy() {}

    static final long LIVE_STALL_MS = 120_000L;
    static final long MAX_UPLOAD_AGE_MS = 60_000L;

    static long reconnectDelay(int attempts) {
        // Grows 5 s per attempt from at least 5 s, capped at 60 s, so attempts 0 and 1 both wait 5
        // s and 12 or more wait 60 s.
        return Math.min(60_000L, 5_000L * Math.max(1, Math.min(attempts, 12)));
    }

    static boolean liveStalled(long now, long lastLiveAt,
            boolean sessionAccepted, boolean downloadActive) {
        return sessionAccepted && !downloadActive && now - lastLiveAt >= LIVE_STALL_MS;
    }

    /**
     * A reading is uploaded only from the current connection epoch, before a stop, and
     * captured within the last 60 s; a capture time in the future gives a negative age and is
     * refused.
     */
    static boolean uploadCurrent(long now, long capturedAt, long uploadEpoch,
            long currentEpoch, boolean stopped) {
        long age = now - capturedAt;
        return !stopped
                && uploadEpoch == currentEpoch
                && age >= 0
                && age <= MAX_UPLOAD_AGE_MS;
    }
}
