package app.epsilon;

/**
 * Charges the work of copying or scanning a list of the given size to the step counters; null
 * counters charge nothing.
 */
final class LimitGuard {
    private LimitGuard() {
    }

    static void consume(StepCounter counters, int size) {
        if (counters != null) {
            counters.addU(size);
        }
    }
}
