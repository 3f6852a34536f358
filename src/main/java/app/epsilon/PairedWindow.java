package app.epsilon;

/**
 * ClockSync's smoother while a speed change settles: a TickClock for each of its two extents,
 * kept like Clock keeps its own pair. Each clock's offset is fixed at creation; update sets both
 * periods. On an ack the clocks follow Clock's last sample and the sent time, and valueAt gives
 * the wait until both allow the next tick.
 */
final class PairedWindow {
    private final TickClock first = new TickClock();
    private final TickClock second = new TickClock();
    private final long firstOffset;
    private final long secondOffset;

    PairedWindow(long firstOffset, long secondOffset) {
        this.firstOffset = firstOffset;
        this.secondOffset = secondOffset;
    }

    /** Sets both periods; configuring resets both clocks. */
    void update(long firstPeriod, long secondPeriod) {
        first.configure(firstPeriod, firstOffset);
        second.configure(secondPeriod, secondOffset);
    }

    void reset() {
        first.reset();
        second.reset();
    }

    /**
     * After Clock took an ack: while Clock has a window open, both clocks are lifted to its last
     * sample, and to the sent time when the ack falls inside that window.
     */
    void advance(long ack, long sent, Clock clock) {
        if (!clock.hasPendingWindow()) return;
        first.syncFirst(clock.getLastSampleTime());
        second.syncFirst(clock.getLastSampleTime());
        if (clock.isInWindow(ack)) {
            first.syncSecond(sent);
            second.syncSecond(sent);
        }
    }

    /** The wait before time until both clocks allow the next tick; 0 outside Clock's window. */
    long valueAt(long time, Clock clock) {
        if (!clock.isInWindow(time)) return 0;
        return Math.max(first.timeUntilNext(time), second.timeUntilNext(time));
    }

    /** A sample went out: both clocks move on by one period, or restart when Clock's window closed. */
    void finish(Clock clock) {
        if (!clock.hasPendingWindow()) {
            reset();
            return;
        }
        first.tick();
        second.tick();
    }
}
