package app.epsilon;

/**
 * A flag that is on or off. Also records into the step counters how many set elements a state
 * update copies.
 */
public record StateFlag(boolean isActive) {
    /** Adds the number of elements copied; without counters nothing is recorded. */
    static void record(StepCounter stats, int elements) {
        if (stats != null) {
            stats.addAh(elements);
        }
    }
}
