package app.epsilon;

/**
 * The min filter beside TickClock in Clock: an anchor sample time and a current sample time that
 * may lead the anchor by at most window. consume gives the earliest time of the next send, which
 * is interval after the later of the current time and the reference; 0 means no sample is held.
 */
final class ThrottleWindow {
    static final long NONE = 0L;

    private long window;
    private long interval;
    private long anchor = NONE;
    private long current = NONE;

    /** Sets the span and the spacing, and drops the held samples. */
    void setWindow(long window, long interval) {
        this.window = window;
        this.interval = interval;
        reset();
    }

    /** Widens the spacing after a loss; true only when it grew. */
    boolean updateInterval(long interval) {
        if (interval <= this.interval) return false;
        this.interval = interval;
        return true;
    }

    void reset() {
        anchor = NONE;
        current = NONE;
    }

    /** Starts a round: the anchor moves to the current sample. */
    void markAnchor() {
        anchor = current;
    }

    /** The anchor only moves forward, to the oldest sample still in the history. */
    void advanceAnchor(long oldest) {
        anchor = Math.max(anchor, oldest);
    }

    /** The current sample only moves forward. */
    void advanceCurrent(long time) {
        current = Math.max(current, time);
    }

    /** True once the current sample leads a held anchor by the whole window. */
    boolean isAtLimit() {
        return anchor != NONE && current - anchor >= window;
    }

    /** Sets the current sample to time, but never past the anchor plus the window. */
    void clampCurrent(long time) {
        current = anchor == NONE ? time : Math.min(time, anchor + window);
    }

    /** Lifts the current sample to at least time. */
    void raiseCurrent(long time) {
        current = Math.max(current, time);
    }

    /** Sets the current sample outright, so unlike raiseCurrent it can move it backwards. */
    void setCurrentTo(long time) {
        current = time;
    }

    /** The earliest time of the next send, interval after the later of current and reference; NONE when no sample is held. */
    long consume(long reference) {
        if (current == NONE) return NONE;
        return Math.max(current, reference) + interval;
    }
}
