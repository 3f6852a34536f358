package app.epsilon;

/**
 * Which of the three sites a protocol hook sits at.
 */
enum ProtocolSite {
    PRIMARY,
    SECONDARY,
    TERTIARY
}
