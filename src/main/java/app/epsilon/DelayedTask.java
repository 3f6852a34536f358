package app.epsilon;

/**
 * A task that TransactionTracker runs once the client has confirmed delay transactions.
 */
final class DelayedTask {
    final int delay;
    final Runnable task;

    DelayedTask(int delay, Runnable task) {
        this.delay = delay;
        this.task = task;
    }
}
