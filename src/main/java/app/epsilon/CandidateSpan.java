package app.epsilon;

/**
 * A closed range [min, max] around a candidate point, as Segmenter collects them.
 */
public record CandidateSpan(double min, double max) {
}
