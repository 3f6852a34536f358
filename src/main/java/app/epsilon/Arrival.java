package app.epsilon;

/**
 * Pairs an PredictionPlayer with its target World, with no null checks.
 */
record Arrival(PredictionPlayer event, World target) {

    /** The branches the step arrived at: its one arrived branch. */
    java.util.List<PredictionPlayer> moves() {
        return java.util.List.of(event);
    }
}
