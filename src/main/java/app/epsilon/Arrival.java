package app.epsilon;

/**
 * Pairs an AimSession with its target World, with no null checks.
 */
record Arrival(AimSession event, World target) {
}
