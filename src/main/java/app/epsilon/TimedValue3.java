package app.epsilon;

/**
 * Pairs a SlipShape with a tick count held as a long.
 */
record TimedValue3(SlipShape value, long tick) {
}
