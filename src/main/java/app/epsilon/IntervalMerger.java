package app.epsilon;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoublePredicate;

/**
 * Splits [min, max] into consecutive pieces on which a predicate is decided: POSITIVE where it
 * holds, NEGATIVE where it fails, a null side where the piece is too small or the search too deep
 * to tell. Each LocatedPoint is a piece (x = start, z = end); the pieces cover [min, max] in order.
 */
final class IntervalMerger {
    private IntervalMerger() {}

    static List<LocatedPoint> classify(double min, double max, PointProjector projector,
            DoublePredicate predicate, double tolerance, int steps) {
        List<LocatedPoint> out = new ArrayList<>();
        split(min, max, predicate, tolerance, steps, out);
        return out;
    }

    private static void split(double lo, double hi, DoublePredicate predicate, double tolerance, int depth,
            List<LocatedPoint> out) {
        boolean atLo = predicate.test(lo);
        boolean atHi = predicate.test(hi);
        double mid = lo + (hi - lo) / 2;
        boolean settled = atLo == atHi && predicate.test(mid) == atLo;
        if (settled || depth <= 0 || !(hi - lo > tolerance) || mid <= lo || mid >= hi) {
            add(out, lo, hi, settled ? (atLo ? Side.POSITIVE : Side.NEGATIVE) : null);
            return;
        }
        split(lo, mid, predicate, tolerance, depth - 1, out);
        split(Math.nextUp(mid), hi, predicate, tolerance, depth - 1, out);
    }

    // A piece that continues the last one on the same side extends it.
    private static void add(List<LocatedPoint> out, double start, double end, Side side) {
        if (!out.isEmpty()) {
            LocatedPoint last = out.get(out.size() - 1);
            if (last.side() == side && Math.nextUp(last.z()) >= start) {
                out.set(out.size() - 1, new LocatedPoint(last.x(), end, side));
                return;
            }
        }
        out.add(new LocatedPoint(start, end, side));
    }
}
