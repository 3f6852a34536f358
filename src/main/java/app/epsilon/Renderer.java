package app.epsilon;

import java.util.function.DoublePredicate;
import java.util.function.DoubleUnaryOperator;

/**
 * Solves where a monotone function of t, for t in [from, to], takes values in [lo, hi]. The
 * answer is the range {first t, last t} of such t, found by bisection to the nearest double, or
 * null when no t qualifies.
 */
final class Renderer {
    private static final int MAX_STEPS = 2100;

    private Renderer() {}

    static double[] findRoots(DoubleUnaryOperator f, double lo, double hi, double from, double to) {
        if (!(from <= to) || !(lo <= hi)) {
            return null;
        }
        boolean rising = f.applyAsDouble(from) <= f.applyAsDouble(to);
        DoublePredicate aboveLo = t -> f.applyAsDouble(t) >= lo;
        DoublePredicate belowHi = t -> f.applyAsDouble(t) <= hi;
        // On a rising function the values above lo form a suffix of [from, to] and those below hi a
        // prefix; on a falling one the other way round.
        double start = rising ? firstTrue(aboveLo, from, to) : firstTrue(belowHi, from, to);
        double end = rising ? lastTrue(belowHi, from, to) : lastTrue(aboveLo, from, to);
        if (Double.isNaN(start) || Double.isNaN(end) || start > end) {
            return null;
        }
        return new double[] {start, end};
    }

    static double[] findRoot(DoubleUnaryOperator f, double lo, double hi, double from, double to) {
        return findRoots(f, lo, hi, from, to);
    }

    static double[] solveInterval(DoubleUnaryOperator f, double lo, double hi, double from, double to) {
        return findRoots(f, lo, hi, from, to);
    }

    // The first t of [from, to] where a predicate that turns true once holds, or NaN.
    private static double firstTrue(DoublePredicate p, double from, double to) {
        if (p.test(from)) {
            return from;
        }
        if (!p.test(to)) {
            return Double.NaN;
        }
        double a = from, b = to;
        for (int i = 0; i < MAX_STEPS; i++) {
            double mid = a + (b - a) / 2;
            if (mid <= a || mid >= b) {
                break;
            }
            if (p.test(mid)) {
                b = mid;
            } else {
                a = mid;
            }
        }
        return b;
    }

    // The last t of [from, to] where a predicate that turns false once holds, or NaN.
    private static double lastTrue(DoublePredicate p, double from, double to) {
        if (p.test(to)) {
            return to;
        }
        if (!p.test(from)) {
            return Double.NaN;
        }
        double a = from, b = to;
        for (int i = 0; i < MAX_STEPS; i++) {
            double mid = a + (b - a) / 2;
            if (mid <= a || mid >= b) {
                break;
            }
            if (p.test(mid)) {
                a = mid;
            } else {
                b = mid;
            }
        }
        return a;
    }
}
