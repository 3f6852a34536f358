package app.epsilon;

/**
 * Outbox task that closes its tracker's entry. It carries no data and weighs nothing.
 */
record CloseAction(Tracker tracker) implements OutboxTask {
    @Override
    public long getWeight() {
        return 0;
    }
}
