package app.epsilon;

/**
 * Pairs an PredictionPlayer with its target World, with no null checks.
 */
record Arrival(PredictionPlayer event, World target) {
}
