package app.epsilon;

/**
 * length is stored separately, and nothing here requires it to equal end minus start.
 */
public record Interval4(long start, long end, long length) {}
