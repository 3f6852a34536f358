package app.epsilon;

import java.util.List;

/**
 * A planned move along a curve, advanced mark by mark. mode() tells how the curve steps.
 */
interface Curve {

    long mode();

    /** The curve after advancing to the given mark. */
    Curve advance(long mark, StepCounter counter);

    /** The curve after advancing through the marks of every segment, in order. */
    default Curve advanceAll(List segments, StepCounter counter) {
        Curve curve = this;
        for (Object segment : segments) {
            curve = curve.advance(((Marked) segment).mark(), counter);
        }
        return curve;
    }

    /** A segment of a curve, ending at a mark. */
    interface Marked {
        long mark();
    }
}
