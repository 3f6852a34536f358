package app.epsilon;

/**
 * Counts work done by one simulation, such as the comparisons a match makes against it.
 */
final class StatCounter {
    private long count;

    void increment(int amount) {
        count += amount;
    }

    long count() {
        return count;
    }
}
