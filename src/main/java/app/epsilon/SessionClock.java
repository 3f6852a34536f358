package app.epsilon;

/**
 * The time of one session: the current time in nanoseconds, the server ticks of 50 ms since the
 * session opened, and the frame, the number of packets the session has applied.
 */
final class SessionClock {
    private static final long TICK_NANOS = 50_000_000L;

    private final long start = System.nanoTime();
    private int frame;

    long now() {
        return System.nanoTime();
    }

    int tick() {
        return (int) ((now() - start) / TICK_NANOS);
    }

    int frame() {
        return frame;
    }

    void nextFrame() {
        frame++;
    }
}
