package app.epsilon;

/**
 * Progress of an action: INITIAL until an idle event makes it WAITING, then ACTIVE on the next
 * wrapped pair.
 */
enum Reach2 {
    INITIAL,
    WAITING,
    ACTIVE
}
