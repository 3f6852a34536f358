package app.epsilon;

/**
 * Charges the work of scanning or copying a number of entries to the step counters; null counters
 * charge nothing.
 */
public final class Budgets {
    private Budgets() {
    }

    static void charge(final StepCounter counter, final int entries) {
        if (counter != null) counter.addU(entries);
    }

    static void consume(final StepCounter counter, final int entries) {
        charge(counter, entries);
    }
}
