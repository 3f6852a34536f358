package app.epsilon;

/**
 * Waits on a ChangeTracker: signal runs the action while the listener is active, cancel makes it
 * inactive for good. The tracker keeps only active listeners when it refreshes.
 */
final class Listener {
    private final Runnable action;
    boolean active = true;

    Listener(Runnable action) {
        this.action = action;
    }

    void signal() {
        if (active) {
            action.run();
        }
    }

    void cancel() {
        active = false;
    }
}
