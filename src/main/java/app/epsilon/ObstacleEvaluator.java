package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * Tests the values of a move against an obstacle. Value v carries the start by v times the move's
 * horizontal direction (CurveSolver.tangentDirection) and up by CurveSolver.scaleStep(phase, v), as
 * TransformedSegment places its points; v fits when that offset lies in the obstacle's box,
 * widened by the rounding tolerance at the target, and, for a curved obstacle, in its cap. Costs
 * are the distance by which an offset misses the box.
 */
final class ObstacleEvaluator {
    private final Point32 start;

    private final Obstacle box;

    private final double dirX;

    private final double dirZ;

    // How far one unit of value moves the start up: CurveSolver.scaleStep is linear in the value.
    private final double dirY;

    // Whether the obstacle's cap also bounds the offsets.
    final boolean hasCurve;

    // How many axes the offset moves along as v changes.
    final int hasLinear;

    private final int phase;

    ObstacleEvaluator(Point32 start, Obstacle box, MotionParams params) {
        this.start = start;
        this.box = box;
        double[] dir = CurveSolver.tangentDirection(params);
        this.dirX = dir[0];
        this.dirZ = dir[1];
        this.phase = params.phase;
        this.dirY = CurveSolver.scaleStep(phase, 1f);
        this.hasCurve = box.isCurved();
        this.hasLinear = (dirX != 0 ? 1 : 0) + (dirY != 0 ? 1 : 0) + (dirZ != 0 ? 1 : 0);
    }

    // Values can be told apart by index only when they move the start.
    boolean isApplicable() {
        return hasLinear != 0;
    }

    boolean admits(float v, Point32 target) {
        return spreadAt(v, target) == 0;
    }

    // The offsets of a range lie on a segment and the box is convex, so both ends decide.
    boolean admitsSpan(float lo, float hi, Point32 target) {
        return admits(lo, target) && admits(hi, target);
    }

    boolean isSingleton(float v) {
        double[] range = valueRange(0, false);
        return range != null && range[0] == v && range[1] == v;
    }

    double spreadAt(float v, Point32 target) {
        double tol = tolerance(target);
        double x = v * dirX, y = CurveSolver.scaleStep(phase, v), z = v * dirZ;
        double miss = Math.hypot(Math.hypot(outside(x, box.minX, box.maxX, tol), outside(y, box.minY, box.maxY, tol)),
                outside(z, box.minZ, box.maxZ, tol));
        if (miss == 0 && hasCurve) {
            miss = Math.hypot(outside(x, box.bounds.left(), box.bounds.right(), tol),
                    outside(z, box.bounds.top(), box.bounds.bottom(), tol));
        }
        return miss;
    }

    double evaluateSingle(float v, Point32 metric) {
        return spreadAt(v, metric);
    }

    /**
     * A lower bound of the cost over [lo, hi]: how far the box of the offsets' segment misses the
     * obstacle's box.
     */
    double evaluateRange(float lo, float hi, Point32 metric) {
        double tol = tolerance(metric);
        double x0 = lo * dirX, x1 = hi * dirX, z0 = lo * dirZ, z1 = hi * dirZ;
        double dx = gap(Math.min(x0, x1), Math.max(x0, x1), box.minX - tol, box.maxX + tol);
        double y0 = CurveSolver.scaleStep(phase, lo), y1 = CurveSolver.scaleStep(phase, hi);
        double dy = gap(Math.min(y0, y1), Math.max(y0, y1), box.minY - tol, box.maxY + tol);
        double dz = gap(Math.min(z0, z1), Math.max(z0, z1), box.minZ - tol, box.maxZ + tol);
        return Math.hypot(Math.hypot(dx, dy), dz);
    }

    // Index spans [from, to) of the set's sorted part whose values fit the box.
    long[] linearSpans(FloatSet set, Point32 target, StepCounter counters) {
        return spans(set, valueRange(tolerance(target), false), counters);
    }

    // Index spans [from, to) of the set's sorted part whose values fit the cap.
    long[] curveSpans(FloatSet set, Point32 target, StepCounter counters) {
        return spans(set, valueRange(tolerance(target), true), counters);
    }

    /**
     * The index range [from, to) of values that fit with room to spare on every side, so that all
     * of it is admitted alike; {0, 0} when there is none.
     */
    long[] outerSpans(FloatSet set, StepCounter counters) {
        long[] inner = spans(set, valueRange(-tolerance(start), false), counters);
        return inner.length == 0 ? new long[2] : inner;
    }

    // The admitted index ranges [from, to] of the set, sorted part and tail alike.
    List solveRoots(FloatSet set, Point32 target, StepCounter counters) {
        List<LongRange2> roots = new ArrayList<>();
        long[] spans = linearSpans(set, target, counters);
        if (hasCurve && spans.length == 2) {
            long[] cap = curveSpans(set, target, counters);
            spans = cap.length == 0 ? cap : new long[] {Math.max(spans[0], cap[0]), Math.min(spans[1], cap[1])};
        }
        for (int k = 0; k + 1 < spans.length; k += 2) {
            if (spans[k] < spans[k + 1]) {
                roots.add(new LongRange2(spans[k], spans[k + 1] - 1));
            }
        }
        for (long i = set.getSize(); i < set.getEnd(); i++) {
            if (admits(set.floatAt(i, counters), target)) {
                roots.add(new LongRange2(i, i));
            }
        }
        return roots;
    }

    /**
     * The first admitted index when direction is positive, else the last one; -1 when none is.
     * In the sorted part only the span of values that fit the box can hold one; the tail after it
     * is probed index by index.
     */
    long scan(FloatSet set, Point32 target, StepCounter counters, long direction) {
        long[] span = linearSpans(set, target, counters);
        long from = span.length == 0 ? 0 : span[0], to = span.length == 0 ? 0 : span[1];
        if (direction > 0) {
            for (long i = from; i < to; i++) {
                if (admits(set.floatAt(i, counters), target)) {
                    return i;
                }
            }
            for (long i = set.getSize(); i < set.getEnd(); i++) {
                if (admits(set.floatAt(i, counters), target)) {
                    return i;
                }
            }
        } else {
            for (long i = set.getEnd() - 1; i >= set.getSize(); i--) {
                if (admits(set.floatAt(i, counters), target)) {
                    return i;
                }
            }
            for (long i = to - 1; i >= from; i--) {
                if (admits(set.floatAt(i, counters), target)) {
                    return i;
                }
            }
        }
        return -1;
    }

    // Where the middle value of [min, max] takes the start.
    Vec3 pointAt(float min, float max) {
        double v = ((double) min + max) / 2;
        return new Vec3(start.coordX + v * dirX, start.coordY + v * dirY, start.coordZ + v * dirZ);
    }

    private double tolerance(Point32 target) {
        return target == null ? 0 : CurveSolver.toleranceFor(phase, target.coordY, target);
    }

    /**
     * The values v whose offset lies in the box (or the cap) widened by tol, as {low, high}, or
     * null when none do.
     */
    private double[] valueRange(double tol, boolean cap) {
        double lo = Double.NEGATIVE_INFINITY, hi = Double.POSITIVE_INFINITY;
        double[][] limits = cap
                ? new double[][] {{dirX, box.bounds.left(), box.bounds.right()}, {dirY, box.minY, box.maxY},
                        {dirZ, box.bounds.top(), box.bounds.bottom()}}
                : new double[][] {{dirX, box.minX, box.maxX}, {dirY, box.minY, box.maxY}, {dirZ, box.minZ, box.maxZ}};
        for (double[] limit : limits) {
            double c = limit[0], min = limit[1] - tol, max = limit[2] + tol;
            if (c == 0) {
                if (min > 0 || max < 0) {
                    return null;
                }
                continue;
            }
            double a = min / c, b = max / c;
            lo = Math.max(lo, Math.min(a, b));
            hi = Math.min(hi, Math.max(a, b));
        }
        return lo <= hi ? new double[] {lo, hi} : null;
    }

    // The sorted part of the set holds ascending values, so a value range is one index span.
    private static long[] spans(FloatSet set, double[] range, StepCounter counters) {
        if (range == null) {
            return new long[0];
        }
        long from = firstIndex(set, counters, range[0], false);
        long to = firstIndex(set, counters, range[1], true);
        return from < to ? new long[] {from, to} : new long[0];
    }

    // The first index of the sorted part whose value is >= bound (> bound when strict).
    private static long firstIndex(FloatSet set, StepCounter counters, double bound, boolean strict) {
        long lo = 0, hi = set.getSize();
        while (lo < hi) {
            long mid = (lo + hi) >>> 1;
            float v = set.floatAt(mid, counters);
            if (strict ? v > bound : v >= bound) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        return lo;
    }

    private static double outside(double v, double min, double max, double tol) {
        return v < min - tol ? min - tol - v : v > max + tol ? v - max - tol : 0;
    }

    private static double gap(double lo, double hi, double min, double max) {
        return hi < min ? min - hi : lo > max ? lo - max : 0;
    }
}
