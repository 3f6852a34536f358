package app.epsilon;

/**
 * One window [lower, upper] of a search range, with the count of samples to take in it (see
 * Segmenter.buildSegments).
 */
public record Window(double lower, double upper, long count) implements Shape6 {
}
