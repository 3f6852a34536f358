package ac.epsilon;

/**
 * The range a SpanSet folds its spans into: a span is divided by scale before it is added, and the
 * folded positions run from -bound to bound. Not app.epsilon.Ranges, the turns of a maneuver.
 */
public record Ranges(double bound, int scale) {
}
