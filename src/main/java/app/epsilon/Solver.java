package app.epsilon;

/**
 * Bounds expressions over one keyframe's input range: rangeOf gives the interval an expression
 * can take while its inputs stay in that range.
 */
final class Solver {
    private final EvalContext engine;
    private final Keyframe frame;

    Solver(EvalContext engine, Keyframe frame) {
        this.engine = engine;
        this.frame = frame;
    }

    /**
     * Tries ErrorBoundEvaluator's tight bound first; when it has none (a bound that is not
     * finite), falls back to interval arithmetic node by node.
     */
    Interval3 rangeOf(Vector expression) {
        Interval3 bound = ErrorBoundEvaluator.evaluate(expression, engine, frame, this::nodeRange);
        return bound != null ? bound : nodeRange(expression);
    }

    /**
     * The range of expression + offset. It is bounded afresh, since the addition rounds, and then
     * kept inside the known range moved by offset.
     */
    Interval3 split(Vector expression, Interval3 known, double offset) {
        Interval3 shifted = rangeOf(Vector.add(expression, Vector.of(offset)));
        return shifted.intersect(known.shift(offset));
    }

    /** Interval arithmetic over the expression tree; an unresolved lookup is unbounded. */
    private Interval3 nodeRange(Vector expression) {
        return switch (expression) {
            case ConstantFunction constant -> Interval3.point(constant.value());
            case IndexedOffset indexed -> Interval3.bounded(frame.position().lower(), frame.position().upper())
                    .shift(indexed.offset());
            case BinaryNode sum -> nodeRange(sum.left()).add(nodeRange(sum.right()));
            case Difference difference -> nodeRange(difference.minuend()).subtract(nodeRange(difference.subtrahend()));
            case DividedFunction divided -> nodeRange(divided.inner()).divideBy(divided.divisor());
            case BoundOperator bound -> nodeRange(bound.source()).clamp(bound.max(), bound.limit());
            case FloatPrecision rounded -> nodeRange(rounded.inner()).toFloat();
            case SourceLookup lookup -> {
                Vector resolved = engine.resolve(lookup.source());
                yield resolved != null
                        ? nodeRange(resolved)
                        : Interval3.bounded(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
            }
            default -> Interval3.bounded(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        };
    }
}
