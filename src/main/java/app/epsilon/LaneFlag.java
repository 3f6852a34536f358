package app.epsilon;

/**
 * Records with the same lane but different flags are unequal.
 */
record LaneFlag(Signature lane, boolean enabled) {
}
