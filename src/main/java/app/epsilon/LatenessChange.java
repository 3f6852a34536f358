package app.epsilon;

/**
 * How a reply's lateness moved against the one before it.
 */
enum LatenessChange {
    EARLIER,
    SAME,
    LATER
}
