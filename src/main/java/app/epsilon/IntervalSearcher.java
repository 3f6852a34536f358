/*
 * Finds the lowest-cost position by recursive halving; bestCost and bestPosition carry the running
 * best across calls and are updated only when a cost is lower, or equal with a lower position.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

/// Branch-and-bound search over a range of positions for the one with the
/// lowest cost. Ranges whose cost cannot beat the running best are skipped;
/// the others are halved until one position remains. Ties go to the lower
/// position.
final class IntervalSearcher {
    /// Evaluator for single positions and ranges.
    final ObstacleEvaluator evaluator;
    /**
     * Source of the float values at positions; every lookup also passes the clock.
     */
    private final FloatSet curve;
    private final Point32 metric;
    /**
     * Gets one recordBr call before each evaluation, and is handed to every floatAt lookup.
     */
    private final StepCounter clock;
    /// Best cost seen so far.
    private double bestCost;
    /// Candidate position for the best cost.
    long bestPosition;

    /**
     * Only the evaluator is null-checked; curve, metric and clock are stored as given.
     */
    IntervalSearcher(ObstacleEvaluator evaluator, FloatSet curve, Point32 metric, StepCounter clock) {
        this.evaluator = Objects.requireNonNull(evaluator);
        // bestCost starts at a linked constant while bestPosition starts at zero, so a position
        // whose cost equals that constant wins only if it is negative.
        this.bestCost = initialBestCost();
        this.curve = curve;
        this.metric = metric;
        this.clock = clock;
    }

    /// Search interval `[lo, hi]` inclusive.
    void search(long lo, long hi) {
        // Fetched before the single-position test because both branches need it.
        float flo = curve.floatAt(lo, clock);
        if (lo == hi) {
            clock.recordBr();
            double cost = evaluator.evaluateSingle(flo, metric);
            // Same improvement rule as consider, so a one-position search and a leaf reached by
            // subdivision update the best in the same way.
            boolean improve = cost < bestCost
                    || (cost == bestCost && lo < bestPosition);
            if (improve) {
                bestCost = cost;
                bestPosition = lo;
            }
            return;
        }
        float fhi = curve.floatAt(hi, clock);
        subdivide(lo, hi, flo, fhi);
    }

    /// Splits the range at its midpoint and visits the cheaper half first.
    private void subdivide(long lo, long hi, float flo, float fhi) {
        // For non-negative bounds the unsigned shift gives the correct floor average even when lo
        // + hi passes Long.MAX_VALUE; for example, lo 2 and hi 5 give mid 3, with the left half
        // [2, 3].
        long mid = (lo + hi) >>> 1;
        long leftEnd = mid;
        long rightStart = mid + stepOne();

        // A half that starts and ends at the same position reuses the endpoint value already
        // fetched, saving a floatAt call.
        float fleftEnd = leftEnd == lo
                ? flo
                : curve.floatAt(leftEnd, clock);
        float frightStart = rightStart == hi
                ? fhi
                : curve.floatAt(rightStart, clock);

        boolean loEqualsLeftEnd = lo == leftEnd;
        clock.recordBr();
        // A one-position half gets its exact cost from evaluateSingle; a longer half gets a bound
        // from evaluateRange over its endpoint values, which consider then compares against the
        // best.
        double costLeft = loEqualsLeftEnd
                ? evaluator.evaluateSingle(flo, metric)
                : evaluator.evaluateRange(flo, fleftEnd, metric);
        // This test adds stepOneEnd to mid, while frightStart was looked up at mid plus stepOne.
        boolean rightStartIsHi = mid + stepOneEnd() == hi;
        clock.recordBr();
        double costRight = rightStartIsHi
                ? evaluator.evaluateSingle(frightStart, metric)
                : evaluator.evaluateRange(frightStart, fhi, metric);

        // Visiting the cheaper half first can lower bestCost early, so more of the other half is
        // pruned. On equal costs the left half goes first, which fits the rule that ties go to the
        // lower position.
        if (costRight < costLeft) {
            consider(mid + rightStart(), hi, frightStart, fhi, costRight);
            consider(lo, leftEnd, flo, fleftEnd, costLeft);
        } else {
            consider(lo, leftEnd, flo, fleftEnd, costLeft);
            consider(mid + rightStartAlt(), hi, frightStart, fhi, costRight);
        }
    }

    /**
     * Skips the range when its bound exceeds the best, or equals it and lo is not below
     * bestPosition, since every position in the range is at least lo and cannot win the tie. At
     * one position, subtreeLower is taken as the exact cost.
     */
    private void consider(long lo, long hi, float flo, float fhi, double subtreeLower) {
        if (subtreeLower > bestCost
                || (subtreeLower == bestCost && lo >= bestPosition)) {
            return;
        }
        if (lo == hi) {
            double cost = subtreeLower;
            boolean improve = cost < bestCost
                    || (cost == bestCost && lo < bestPosition);
            if (improve) {
                bestCost = cost;
                bestPosition = lo;
            }
            return;
        }
        // Recursion depth grows with the logarithm of the range length.
        subdivide(lo, hi, flo, fhi);
    }

    /**
     * Links the constant once into cell 0 and reuses it on later calls; a LinkageError is stored
     * too, so every later call rethrows it.
     */
    private static double initialBestCost() {
        LinkCache linked = LinkCache.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCache.keep(0, LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 1926165152090843433L, 631362045), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(0, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 1 holds a handle to the static Bootstraps.a. A reflective failure is turned into a
     * LinkageError, stored, and rethrown by get.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCache linked = LinkCache.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCache.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCache.keep(1, null, LinkCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, String, Class, long and int, returning Object, which matches the five arguments each
     * constant call passes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same cached-link pattern as initialBestCost, in cell 6; stepOneEnd, rightStart and
     * rightStartAlt use cells 7, 8 and 9.
     */
    private static long stepOne() {
        LinkCache linked = LinkCache.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkCache.keep(6, LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, -4380286325028213712L, -474254403), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(6, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long stepOneEnd() {
        LinkCache linked = LinkCache.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkCache.keep(7, LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, 6700968880754876897L, 145485895), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(7, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long rightStart() {
        LinkCache linked = LinkCache.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkCache.keep(8, LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, 7719184589102768441L, -405105187), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(8, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long rightStartAlt() {
        LinkCache linked = LinkCache.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkCache.keep(9, LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, -7002344567378549276L, -148818783), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(9, null, error);
            }
        }
        return (long) linked.get();
    }

    private static final class LinkCache {
        /**
         * One slot per cell number; null means that cell has not yet been linked.
         */
        static final AtomicReferenceArray<LinkCache> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        LinkCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first result stored in a cell win. A thread that loses the
         * race drops its own result and returns the stored one, so every caller sees the same
         * value or the same error.
         */
        static LinkCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires a CallSite whose target type equals arguments[2]. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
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
         * The bootstrap must take at least two parameters with a Lookup first. Its result passes
         * through an identity handle for the class in arguments[2], for example double.class, so a
         * value of the wrong type fails here.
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
         * Returns a LinkageError cause directly if there is one; otherwise it picks the Error
         * matching the exception kind, defaulting to IncompatibleClassChangeError, with the cause
         * set to the original cause or to the exception itself.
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
