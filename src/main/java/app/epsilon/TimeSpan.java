package app.epsilon;

/**
 * The time range a predictor covers: from its last move to its latest timestamp.
 */
public record TimeSpan(long start, long end) {

    public long length() {
        return end - start;
    }
}
