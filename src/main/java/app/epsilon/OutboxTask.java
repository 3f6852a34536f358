package app.epsilon;

/**
 * A task that a Tracker leaves for EventTracker: it names its tracker and weighs what it writes.
 */
interface OutboxTask {
    Tracker tracker();

    long getWeight();
}
