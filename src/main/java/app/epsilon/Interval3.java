/*
 * Implements interval arithmetic on doubles. Each value holds sorted lower and upper bounds, and
 * when exact is set it also holds the two mapped ends in their original order, so a monotone step
 * can be replayed on the ends instead of widening the range. Arithmetic builds its results in one
 * of two ways. span sorts its arguments and keeps them as ends, while bounded keeps only the
 * bounds and marks the result inexact; a NaN argument to either yields empty(). evaluate and
 * classify test a comparison against both bounds. Several int and double values are read through
 * private accessors that resolve them once through a bootstrap method and cache the value or
 * failure in Linkage.cells.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.DoubleUnaryOperator;

/**
 * firstEnd and secondEnd matter only when exact is true; bounded fills them from unsetEnd and
 * unsetOtherEnd, and the arithmetic reads them only on its exact paths. span sorts the bounds, but
 * bounded stores them as passed, so its callers put the smaller value first or get a range that
 * isEmpty() reports as empty.
 */
public record Interval3(double lowerBound, double upperBound, double firstEnd, double secondEnd, boolean exact) {

    /**
     * The lower bound; TransformChain reads the bounds as min and max.
     */
    public double min() {
        return lowerBound;
    }

    public double max() {
        return upperBound;
    }

    /** The bounds under the names the solvers read. */
    public double lower() {
        return lowerBound;
    }

    public double upper() {
        return upperBound;
    }

    /** True when no value lies between the bounds: a disjoint intersect, or a NaN bound. */
    public boolean isEmpty() {
        // Written as a negated <= so that NaN fails it too. intersect of [0,1] and [2,3] gives
        // bounds 2 and 1, and !(2 <= 1) is true.
        return !(lowerBound <= upperBound);
    }

    /** Exact ends come from a monotone mapping, which can be solved for directly. */
    public boolean isSimple() {
        return exact;
    }

    /** True when every value of the interval lies on one side of zero. */
    public boolean hasFixedSign() {
        // Both tests are strict, so a range touching zero has no fixed sign: [0,5] gives false,
        // while [0.5,5] gives true.
        return lowerBound > 0 || upperBound < 0;
    }

    /**
     * A single value is exact with equal ends, so compare() returns 0 for it, and multiply and
     * divideBy take their scalar shortcut when given one.
     */
    public static Interval3 point(double value) {
        return new Interval3(value, value, value, value, true);
    }

    /**
     * Bounds are sorted while firstEnd and secondEnd keep the argument order, so span(3,1) has
     * bounds 1 and 3 but compare() takes its descending branch. Either argument NaN returns
     * empty().
     */
    public static Interval3 span(double first, double second) {
        if (!Double.isNaN(first)) {
            // The loop below exits only once flowMask() reads zero; it does not touch the values
            // used for the result.
            if (flowSeed() == 0) {
                while (true) {
                    if (flowMask() == 0) {
                        break;
                    }
                }
            }
            if (!Double.isNaN(second)) {
                return new Interval3(Math.min(first, second), Math.max(first, second), first, second, true);
            }
        }
        return empty();
    }

    /**
     * Unlike span, the arguments are stored unsorted and the result is inexact. A NaN in either
     * argument returns empty() on every path through this method.
     */
    public static Interval3 bounded(double first, double second) {
        if (!Double.isNaN(first)) {
            if (flowGate() == 0) {
                while (true) {
                    if (flowGate() == 0) {
                        break;
                    }
                }
            }
            if (!Double.isNaN(second)) {
                return new Interval3(first, second, unsetEnd(), unsetOtherEnd(), false);
            }
            if (flowLock() != 0) {
                return empty();
            }
        }
        // Reached only when an argument is NaN.
        while (true) {
            if (flowMask() == 0) {
                break;
            }
        }
        return empty();
    }

    /**
     * The bounds and firstEnd come from looked-up values rather than literals. exact is false, so
     * arithmetic on the result goes through bounded.
     */
    public static Interval3 empty() {
        return new Interval3(emptyLower(), emptyUpper(), emptyFirstEnd(), unsetEnd(), false);
    }

    /**
     * Gives the direction from firstEnd to secondEnd: 1 when ascending, 0 when the ends are equal,
     * and descendingSign() when descending. add and subtract multiply two of these to decide
     * whether ends may be combined pairwise. Only the end fields are read, so the answer means
     * something only for exact ranges.
     */
    public int compare() {
        int sign;
        if (secondEnd > firstEnd) {
            if (flowSeed() == 0) {
                while (true) {
                    if (flowLock() == 0) {
                        break;
                    }
                }
            }
            sign = 1;
        } else if (secondEnd < firstEnd) {
            sign = descendingSign();
        } else {
            sign = 0;
            // The early return hands back the same sign the method would reach at its end.
            if (flowSeed() != 0) {
                return sign;
            }
        }
        while (true) {
            if (flowMask() == 0) {
                break;
            }
        }
        return sign;
    }

    /**
     * Returns the shared answer when PathSolver.compare gives the same result for both bounds, and
     * null when the two bounds disagree. As in compare(), any early return yields the same value
     * as the final one.
     */
    public Boolean evaluate(double comparison, boolean equal) {
        boolean compareMin = PathSolver.compare(lowerBound, comparison, equal);
        Boolean result;
        if (compareMin == PathSolver.compare(upperBound, comparison, equal)) {
            if (flowMask() == 0) {
                while (true) {
                    if (flowSeed() == 0) {
                        break;
                    }
                }
            }
            result = compareMin;
        } else {
            result = null;
            if (flowLock() != 0) {
                return result;
            }
        }
        while (true) {
            if (flowGate() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * DECIDED takes priority whenever evaluate has an answer. Otherwise the exact flag alone picks
     * EXACT or INEXACT, and the early return yields the same kind as the end.
     */
    public CutKind classify(double comparison, boolean equal) {
        if (evaluate(comparison, equal) != null) {
            return CutKind.DECIDED;
        }
        CutKind kind;
        if (exact) {
            if (flowLock() == 0) {
                while (true) {
                    if (flowGate() == 0) {
                        break;
                    }
                }
            }
            kind = CutKind.EXACT;
        } else {
            kind = CutKind.INEXACT;
            if (flowMask() != 0) {
                return kind;
            }
        }
        while (true) {
            if (flowSeed() == 0) {
                break;
            }
        }
        return kind;
    }

    /**
     * Example: [0,5] with [3,8] gives bounded(3,5), while [0,1] with [2,3] gives bounded(2,1),
     * which isEmpty() reports as empty. The result is never exact.
     */
    public Interval3 intersect(Interval3 other) {
        return bounded(Math.max(lowerBound, other.lowerBound), Math.min(upperBound, other.upperBound));
    }

    /**
     * When both sides are exact and the product of their compare() signs is not negative, ends add
     * pairwise and stay exact: [1→3] plus [10→20] gives span(11,23). Otherwise the bounds add and
     * direction is lost: [1,3] plus [-2,0] gives bounded(-1,3).
     */
    public Interval3 add(Interval3 other) {
        if (exact) {
            if (flowMask() == 0) {
                while (true) {
                    if (flowLock() == 0) {
                        break;
                    }
                }
            }
            if (other.exact && compare() * other.compare() >= 0) {
                if (flowSeed() == 0) {
                    while (true) {
                        if (flowGate() == 0) {
                            break;
                        }
                    }
                }
                return span(firstEnd + other.firstEnd, secondEnd + other.secondEnd);
            }
        }
        return bounded(lowerBound + other.lowerBound, upperBound + other.upperBound);
    }

    /**
     * Adding a constant keeps direction, so an exact range shifts its ends: [3→1] shifted by 2
     * becomes span(5,3), still descending. An inexact range shifts its bounds, which stay sorted.
     */
    public Interval3 shift(double shifted) {
        Interval3 result;
        if (exact) {
            if (flowMask() == 0) {
                while (true) {
                    if (flowLock() == 0) {
                        break;
                    }
                }
            }
            result = span(firstEnd + shifted, secondEnd + shifted);
        } else {
            result = bounded(lowerBound + shifted, upperBound + shifted);
            if (flowGate() != 0) {
                return result;
            }
        }
        while (true) {
            if (flowSeed() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Ends subtract pairwise only when both sides are exact and the sign product is at most zero,
     * as when one side is flat: [1→3] minus point(2) gives span(-1,1). Otherwise opposite bounds
     * are paired for the widest result: [1,3] minus [0,5] gives bounded(-4,3).
     */
    public Interval3 subtract(Interval3 other) {
        if (exact) {
            if (flowMask() == 0) {
                while (true) {
                    if (flowLock() == 0) {
                        break;
                    }
                }
            }
            if (other.exact) {
                if (flowSeed() == 0) {
                    while (true) {
                        if (flowGate() == 0) {
                            break;
                        }
                    }
                }
                if (compare() * other.compare() <= 0) {
                    return span(firstEnd - other.firstEnd, secondEnd - other.secondEnd);
                }
            }
        }
        return bounded(lowerBound - other.upperBound, upperBound - other.lowerBound);
    }

    /**
     * A negative factor reverses an exact range: [1→3] scaled by -2 gives span(-2,-6), with bounds
     * -6 and -2 and compare() on its descending branch.
     */
    public Interval3 scale(double factor) {
        return this.map(x -> x * factor);
    }

    /**
     * A zero factor gives infinite ends, or NaN where an end is zero; a NaN end makes span or
     * bounded return empty().
     */
    public Interval3 divideBy(double factor) {
        return this.map(x -> x / factor);
    }

    /**
     * Exact equality of the bounds detects a single value, which is handled as a scalar through
     * scale and so keeps an exact range exact. A NaN bound never matches and falls through.
     */
    public Interval3 multiply(Interval3 other) {
        if (other.lowerBound == other.upperBound) {
            return scale(other.lowerBound);
        }
        if (lowerBound == upperBound) {
            if (flowSeed() == 0) {
                while (true) {
                    if (flowMask() == 0) {
                        break;
                    }
                }
            }
            return other.scale(lowerBound);
        }

        // The general case stores the four corner products in an array whose size and two slots
        // are looked up, then takes the min and max of the slots read. For [1,2] times [-3,4] the
        // corners are -3, 4, -6 and 8. The result is never exact.
        double[] products = new double[productCount()];

        products[0] = lowerBound * other.lowerBound;
        products[1] = lowerBound * other.upperBound;
        products[productIndexThird()] = upperBound * other.lowerBound;
        products[productIndexFourth()] = upperBound * other.upperBound;

        double lower = Math.min(Math.min(products[0], products[1]),
                Math.min(products[productMinIndexThird()], products[productMinIndexFourth()]));
        double upper = Math.max(Math.max(products[0], products[1]),
                Math.max(products[productIndexThird()], products[productIndexFourth()]));

        return bounded(lower, upper);
    }

    /**
     * A single-value divisor goes through the scalar divideBy, so the zero and NaN behaviour
     * described there applies.
     */
    public Interval3 divideBy(Interval3 other) {
        if (other.lowerBound == other.upperBound) {
            if (flowGate() == 0) {
                while (true) {
                    if (flowMask() == 0) {
                        break;
                    }
                }
            }
            return divideBy(other.lowerBound);
        }
        // empty() is returned only when the divisor's lower bound fails the > test against
        // divisorLowerLimit() and its upper bound also fails the < test against
        // divisorUpperLimit(). A NaN bound fails either test.
        if (!(other.lowerBound > divisorLowerLimit())) {
            if (flowSeed() == 0) {
                while (true) {
                    if (flowLock() == 0) {
                        break;
                    }
                }
            }
            if (!(other.upperBound < divisorUpperLimit())) {
                return empty();
            }
        }

        // As in multiply, the four corner quotients are stored and read through looked-up slots,
        // and the result is their min and max, never exact. For [2,4] divided by [1,2] the
        // quotients are 2, 1, 4 and 2.
        double[] quotients = new double[quotientCount()];

        quotients[0] = lowerBound / other.lowerBound;
        quotients[1] = lowerBound / other.upperBound;
        quotients[quotientStoreThird()] = upperBound / other.lowerBound;
        quotients[quotientStoreFourth()] = upperBound / other.upperBound;

        double lower = Math.min(Math.min(quotients[0], quotients[1]),
                Math.min(quotients[quotientReadThird()], quotients[quotientReadFourth()]));
        double upper = Math.max(Math.max(quotients[0], quotients[1]),
                Math.max(quotients[quotientReadThird()], quotients[quotientReadFourth()]));

        return bounded(lower, upper);
    }

    /**
     * With max true each value is raised to at least clamped; otherwise it is lowered to at most
     * clamped. For example, [-2,5] with clamp(true, 0) becomes [0,5]. Both ends of an exact range
     * can collapse onto clamped, giving a flat span whose compare() is 0.
     */
    public Interval3 clamp(boolean max, double clamped) {
        return this.map(x -> {
            double clampedValue;
            if (max) {
                if (flowSeed() == 0) {
                    while (true) {
                        if (flowGate() == 0) {
                            break;
                        }
                    }
                }
                clampedValue = Math.max(x, clamped);
            } else {
                clampedValue = Math.min(x, clamped);
                // The early return gives back the same clamped value as the end of the lambda.
                if (flowMask() != 0) {
                    return clampedValue;
                }
            }
            while (true) {
                if (flowLock() == 0) {
                    break;
                }
            }
            return clampedValue;
        });
    }

    /**
     * Each end is rounded to the nearest float and widened back to double. An exact range keeps
     * its direction or becomes flat when both ends round to the same float.
     */
    public Interval3 toFloat() {
        return this.map(x -> (double) ((float) x));
    }

    /**
     * Exact ranges apply the function to firstEnd and secondEnd and let span re-sort them, so a
     * decreasing function flips direction while staying exact. Inexact ranges apply it to both
     * bounds and sort the two results. In both cases only the two ends are evaluated, never values
     * between them.
     */
    public Interval3 map(DoubleUnaryOperator function) {
        if (exact) {
            if (flowLock() == 0) {
                while (true) {
                    if (flowSeed() == 0) {
                        break;
                    }
                }
            }
            return span(function.applyAsDouble(firstEnd), function.applyAsDouble(secondEnd));
        }
        double result1 = function.applyAsDouble(lowerBound);
        double result2 = function.applyAsDouble(upperBound);
        return bounded(Math.min(result1, result2), Math.max(result1, result2));
    }

    /**
     * Each accessor owns one slot of Linkage.cells. On first use it calls the bootstrap with this
     * class's lookup, a name, the wanted type and two numbers, and stores either the value or the
     * LinkageError. Later calls return the cached value or rethrow the same error.
     */
    private static int flowSeed() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -6690736394080275651L,
                        -1492584311), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // The cast unboxes the Object, which constant() has already converted to int.class.
        return (int) linked.get();
    }

    /**
     * Resolves ConstantBootstrap.a with the signature from bootstrapType() and caches it in a slot
     * shared by every other accessor. A reflective failure becomes the matching LinkageError
     * through Linkage.failure, so it is cached and rethrown like the others.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The five parameter types match what each accessor passes: lookup, name, result class, a
        // long and an int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int flowMask() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -4975777816456209209L,
                        -431733511), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int flowGate() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 3129171371822580439L,
                        1599333609), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double unsetEnd() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 1517050387150069110L,
                        1582204129), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        // Unboxes to double, matching the double.class requested from the bootstrap.
        return (double) linked.get();
    }

    private static double unsetOtherEnd() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -2113664422371763016L,
                        -1998086517), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (double) linked.get();
    }

    private static int flowLock() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 5384890124672559427L,
                        912693917), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double emptyLower() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -6382662552108201473L,
                        -1406990299), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double emptyUpper() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -5855799488581540003L,
                        -2037620361), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double emptyFirstEnd() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 6378405209213896239L,
                        -177082305), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (double) linked.get();
    }

    private static int descendingSign() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 9010584986321192624L,
                        -1162066012), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Sizes the products array in multiply; it is read on each call but resolved only once.
     */
    private static int productCount() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 1568244102506805505L,
                        716248336), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int productIndexThird() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -2765156206435281475L,
                        142563995), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int productIndexFourth() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -4899184296928710525L,
                        -709530756), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int productMinIndexThird() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 4878861268872155504L,
                        -1973467979), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int productMinIndexFourth() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 840647075756967870L,
                        2035665253), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Compared against the divisor's lower bound in divideBy before the quotients are formed.
     */
    private static double divisorLowerLimit() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -9160012248391203217L,
                        3000528), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double divisorUpperLimit() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 8455201384689735035L,
                        -1265115585), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (double) linked.get();
    }

    private static int quotientCount() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 5921914573947101401L,
                        -1937810506), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int quotientStoreThird() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -4385724842513106960L,
                        52912883), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int quotientStoreFourth() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -8360572952833352640L,
                        1453277947), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int quotientReadThird() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 3899959355954798651L,
                        -29401302), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int quotientReadFourth() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -1480630783744549689L,
                        3238670), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        return (int) linked.get();
    }

    // Lazily resolves constants through the bootstrap method and caches each result or failure once.
    private static final class Linkage {
        /**
         * One slot for each accessor, indexed 0 through 22; a null slot means that accessor has
         * not resolved yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(23);
        /**
         * Holds either the resolved value or the failure to rethrow; get() checks error first.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot, so when threads race the first stored entry
         * wins. The re-read makes every racer return that same entry, whether value or failure.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every call and never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and checks that it made a CallSite whose target type equals
         * arguments[2]. A wrong result raises ClassCastException or WrongMethodTypeException,
         * which the catch below wraps in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup, calls it, and passes the result
         * through an identity handle typed by arguments[2]. invoke converts the returned Object to
         * that type, so a mismatched result fails there. Non-Error throwables are wrapped in
         * BootstrapMethodError, while Errors, LinkageErrors included, pass through for the
         * accessors to cache.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError so it fits the cache. A LinkageError cause
         * is returned as is; otherwise the exception type picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError for any other.
         * The cause is set to the original cause, or to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable without declaring it: the cast to T is unchecked, so a checked
         * exception leaves through callers with no throws clause. The declared RuntimeException is
         * never returned, because the method always throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
