package com.belnovia.driver;

final class TachographHistoryPolicy {
    private TachographHistoryPolicy() {}

    /**
     * A card download starts only with a driver card known present, this cycle's RHMI check done,
     * no diagnostics request outstanding, the initial download grant written and a download
     * credit in hand. An RHMI status of 0 means the session is not open yet: requestNextDid opens
     * it first, so the download waits. An unknown status (null: no answer, routine unsupported
     * or an unlisted result) does not block, so a tachograph without the routine can still be
     * downloaded.
     */
    static boolean canStart(Boolean cardPresent, boolean rhmiChecked, boolean diagnosticActive,
            Integer rhmiStatus, boolean grantWritten, int downloadCredits) {
        return Boolean.TRUE.equals(cardPresent) && rhmiChecked && !diagnosticActive
                && !Integer.valueOf(0).equals(rhmiStatus) && grantWritten && downloadCredits > 0;
    }
}
