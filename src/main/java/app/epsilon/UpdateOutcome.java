package app.epsilon;

/**
 * Result of one updater run.
 */
enum UpdateOutcome {
    UPDATED,
    UP_TO_DATE,
    DOWNLOAD_FAILED,
    VERIFY_FAILED,
    CHECK_FAILED,
    DISABLED
}
