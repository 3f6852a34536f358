/*
 * Finds one axis-aligned box per identity value inside a finite region. Each sampled point is
 * evaluated to an identity, and on each of the three axes the solver bisects outward from the
 * point to the farthest coordinate at which TransformChain.fitsCell still accepts the span for
 * that identity. The resulting box is cut out of the list of pending regions, and refine keeps
 * sampling the first leftover region until none yields a point, an identity repeats, or the
 * identity count passes the caller's cap. Per-axis TreeMaps remember every bracketed interval, so
 * later points reuse them and new searches stop at their edges. Numeric settings come from lazily
 * linked constants cached in a shared atomic array.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;

/**
 * Only solve creates instances, since the constructor is private; one instance holds the sampling
 * state that splitPoint, bracket and bisect share during a single solve call.
 */
final class RangeSolver {

    /**
     * Supplies the shape bounds, the sensors handed to the sampler, the body that maps points to
     * identities, and the owner part used for size statistics.
     */
    private final SpriteState context;
    private final PathWalker sampler;
    private final BoundingBox2 bounds;
    /**
     * Built once for the minimum corner of the bounds; every fitsCell test in bisect asks it for a
     * keyframe over one axis span.
     */
    private final Mapper evaluator;
    /**
     * One map per axis, indexed 0 for x, 1 for y and zAxis() for z; each key is a recorded lower
     * end plus epsilonHigh() and each value is that interval's upper end, so floorEntry and
     * higherEntry find the intervals around a coordinate.
     */
    private final List cuts = List.of(new TreeMap(), new TreeMap(), new TreeMap());
    /**
     * Largest pending-region count that splitPoint still reports as success.
     */
    private final int splitLimit;
    /**
     * Regions not yet covered by any box; subdivide replaces the whole list after each cut, and
     * refine always samples its first entry next.
     */
    private List pending;

    private RangeSolver(SpriteState context, PathWalker sampler, int splitCount) {
        this.context = context;
        this.sampler = sampler;
        this.bounds = context.shape();
        // The evaluator takes the minimum corner, so it is tied to this shape for the solver's
        // lifetime.
        this.evaluator = context.bodyRef().makeEvaluator(new Vec3(bounds.minX(), bounds.minY(), bounds.minZ()));
        this.splitLimit = scale(splitCount);
        // A mutable ArrayList is needed because refine removes regions from its front; the single
        // starting region is the whole shape.
        this.pending = new ArrayList<>(List.of(bounds));
    }

    /**
     * Gives 1 + scaleFactor() * base; for base 0 the result is 1 whatever the factor is, and
     * larger bases grow it linearly in int arithmetic, which wraps on overflow.
     */
    static int scale(int base) {
        return 1 + scaleFactor() * base;
    }

    /**
     * Each startPoints entry maps an identity to a point already known to have it; every entry
     * gets its box before refine samples the rest. refine adds new identities to the same map, so
     * the caller sees every identity found, and true comes back only when refine finishes or the
     * count passes splitCount.
     */
    static boolean solve(SpriteState context, Map startPoints, PathWalker sampler, int splitCount) {
        // An unbounded shape yields false on this path, and no solver is built.
        if (!context.shape().isFinite()) {
            if (guardOuter() == 0) {
                while (true) {
                    if (guardBranch() == 0) {
                        return false;
                    }
                }
            }
            return false;
        }
        RangeSolver solver = new RangeSolver(context, sampler, splitCount);
        // The map is raw, so keys must be Transform2 and values Vec3 or the casts below throw
        // ClassCastException; the first failed split stops the loop with false.
        for (Map.Entry e : (Set<Map.Entry>) startPoints.entrySet()) {
            if (!solver.splitPoint((Vec3) e.getValue(), (Transform2) e.getKey())) {
                return false;
            }
        }
        // splitCount serves twice: scaled into splitLimit by the constructor and used as the
        // identity cap inside refine.
        return solver.refine(startPoints, splitCount);
    }

    /**
     * Samples the head of pending until it is empty; each found point adds its identity to
     * startPoints and a box cut around it, and the result is false on a repeated identity or a
     * failed split, true otherwise.
     */
    private boolean refine(Map startPoints, int splitCount) {
        while (!pending.isEmpty()) {
            // The head is reread on each pass because splitPoint may have replaced the list with a
            // new one.
            BoundingBox2 region = (BoundingBox2) pending.getFirst();
            Vec3[] found = new Vec3[1];
            // Stop at the first point found in the region.
            sampler.walk(region, context.sensors(), (Predicate<Vec3>) p -> {
                found[0] = p;
                return false;
            });
            // A null entry means walk visited the region without reporting any point.
            Vec3 point = found[0];
            if (point == null) {
                // A region with no sample is dropped without a cut, and the loop moves to the next
                // one.
                pending.removeFirst();
                continue;
            }
            Transform2 id = context.bodyRef().evaluate(point);
            // pending holds only space left after earlier boxes were cut away, so a point here
            // with an identity already recorded lies outside that identity's box, and the solve
            // fails.
            if (startPoints.containsKey(id)) {
                return false;
            }
            // The point is stored before the size check, so an early true still returns a map that
            // includes it.
            startPoints.put(id, point);
            // Example: with splitCount 3, the fourth distinct identity makes the size 4, which is
            // above 3, so refine returns true without building that identity's box.
            if (startPoints.size() > splitCount) {
                return true;
            }
            // The sampled region is not removed here; splitPoint replaces pending with what is
            // left once the new box is cut out, and that box contains this point.
            if (!splitPoint(point, id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Brackets the point on all three axes, builds the box from the three ranges, cuts it out of
     * pending, and reports whether the region count stayed within splitLimit; every return after a
     * null range is false.
     */
    private boolean splitPoint(Vec3 point, Transform2 id) {
        // All three brackets run before any null check, so an earlier axis records its interval in
        // cuts even when a later axis then fails.
        double[] xRange = bracket(0, point.x(), id);
        double[] yRange = bracket(1, point.y(), id);
        double[] zRange = bracket(zAxis(), point.z(), id);
        if (xRange != null) {
            if (guardLoop() == 0) {
                while (true) {
                    if (guardLoop() == 0) {
                        break;
                    }
                }
            }
            if (yRange != null) {
                if (zRange != null) {
                    // The constructor takes min and max per axis in x, y, z order, each pair
                    // coming straight from one bracket result.
                    BoundingBox2 cut = new BoundingBox2(
                            xRange[0], xRange[1], yRange[0], yRange[1], zRange[0], zRange[1]);
                    // findOwnerPart() is passed as the statistics counter, which subdivide allows
                    // to be null.
                    pending = subdivide(pending, cut, context.findOwnerPart());
                    boolean withinLimit;
                    // Example: with splitLimit 9, a cut that leaves 10 pending regions makes this
                    // call return false, which ends the solve.
                    if (pending.size() <= splitLimit) {
                        withinLimit = true;
                    } else {
                        withinLimit = false;
                        if (guardInner() != 0) {
                            return withinLimit;
                        }
                    }
                    while (true) {
                        if (guardOuter() == 0) {
                            break;
                        }
                    }
                    return withinLimit;
                }
                if (guardOuter() != 0) {
                    return false;
                }
            }
        }
        // Reached when the x or y range is null, or after the z check falls through; the result
        // here is false.
        while (true) {
            if (guardBranch() == 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Builds a new list holding, for each part, the pieces that remain after subtracting cut; the
     * list passed in is only read.
     */
    static List subdivide(List parts, BoundingBox2 cut, StepCounter stats) {
        record: {
            if (stats != null) {
                if (guardBranch() == 0) {
                    while (true) {
                        if (guardOuter() == 0) {
                            break;
                        }
                    }
                }
                // The count is taken before subtraction, so it records the number of incoming
                // parts, not the result size.
                stats.recordSize(parts.size());
                if (guardBranch() != 0) {
                    break record;
                }
            }
            while (true) {
                if (guardInner() == 0) {
                    break;
                }
            }
        }
        // Sized as the part count plus scaleFactor() as a first guess; the ArrayList grows if the
        // subtraction yields more pieces.
        ArrayList result = new ArrayList<>(parts.size() + scaleFactor());
        for (BoundingBox2 old : (List<BoundingBox2>) parts) {
            // subtractInto appends the leftover pieces of old to result, so an old part that lies
            // wholly inside cut adds nothing.
            old.subtractInto(cut, result);
        }
        return result;
    }

    /**
     * Returns a two-element {low, high} range on one axis around value for identity id, reusing a
     * recorded interval that already holds value or else bisecting in the free gap between
     * neighbouring intervals and recording the new one; null when value lies outside that gap.
     */
    private double[] bracket(int axis, double value, Transform2 id) {
        TreeMap splits = (TreeMap) cuts.get(axis);
        // floorEntry finds the last interval starting at or below the offset value; higherEntry
        // skips an interval whose key equals value plus epsilonHigh(), so the ceiling starts
        // strictly above it.
        Map.Entry floor = splits.floorEntry(value + epsilonLow());
        Map.Entry ceiling = splits.higherEntry(value + epsilonHigh());
        if (floor != null) {
            if (guardOuter() == 0) {
                while (true) {
                    if (guardInner() == 0) {
                        break;
                    }
                }
            }
            // A lower interval that still reaches value covers it, so its stored key and end come
            // back with no new bisection; the key carries the epsilonHigh() offset added when it
            // was stored.
            if (value <= ((Double) floor.getValue()).doubleValue()) {
                // pairSize() must be at least two for the two writes below.
                double[] known = new double[pairSize()];
                known[0] = ((Double) floor.getKey()).doubleValue();
                known[1] = ((Double) floor.getValue()).doubleValue();
                return known;
            }
        }
        double lower;
        lowerBound: {
            if (floor == null) {
                if (guardBranch() == 0) {
                    while (true) {
                        if (guardInner() == 0) {
                            break;
                        }
                    }
                }
                // With no interval below, the search may extend down to the shape's own minimum on
                // this axis.
                lower = bounds.min(axis);
            } else {
                // nextUp starts one double above the previous interval's end so the two never
                // share a coordinate; for example, an end of 1.0 gives the next representable
                // double above 1.0.
                lower = Math.nextUp(((Double) floor.getValue()).doubleValue());
                if (guardBranch() != 0) {
                    break lowerBound;
                }
            }
            while (true) {
                if (guardInner() == 0) {
                    break;
                }
            }
        }
        double upper;
        upperBound: {
            if (ceiling == null) {
                if (guardLoop() == 0) {
                    while (true) {
                        if (guardLoop() == 0) {
                            break;
                        }
                    }
                }
                // With no interval above, the search may extend up to the shape's maximum on this
                // axis.
                upper = bounds.max(axis);
            } else {
                // nextDown stops one double below the next interval's key so the new range does
                // not reach it.
                upper = Math.nextDown(((Double) ceiling.getKey()).doubleValue());
                if (guardInner() != 0) {
                    break upperBound;
                }
            }
            while (true) {
                if (guardBranch() == 0) {
                    break;
                }
            }
        }
        // value must lie in [lower, upper]; for example, a gap from 2.0 to 5.0 with value 6.0
        // takes the null path.
        if (!(value < lower)) {
            if (!(upper < value)) {
                // Searches downward from value toward lower, then upward toward upper; each search
                // returns value itself when even one step away fails.
                double lowerStart = bisect(axis, id, value, lower, false);
                double upperStart = bisect(axis, id, value, upper, true);
                // The key is offset by epsilonHigh(), matching the offsets used in the floorEntry
                // and higherEntry lookups above.
                splits.put(Double.valueOf(lowerStart + epsilonHigh()), Double.valueOf(upperStart));
                double[] range = new double[pairSize()];
                range[0] = lowerStart;
                range[1] = upperStart;
                return range;
            }
            if (guardBranch() != 0) {
                return null;
            }
        }
        while (true) {
            if (guardOuter() == 0) {
                break;
            }
        }
        // Every path that skips the bisection returns null, which splitPoint treats as failure.
        return null;
    }

    // Binary search over the ordered bit patterns of doubles for the last value still mapping to id.
    private double bisect(int axis, Transform2 id, double start, double limit, boolean direction) {
        // direction true searches upward and false downward; a limit that is not beyond start in
        // that direction leaves nothing to scan, so start is the answer.
        if (direction) {
            if (guardLoop() == 0) {
                while (true) {
                    if (guardOuter() == 0) {
                        break;
                    }
                }
            }
            if (limit <= start) {
                if (guardBranch() == 0) {
                    while (true) {
                        if (guardLoop() == 0) {
                            return start;
                        }
                    }
                }
                return start;
            }
        } else if (start <= limit) {
            return start;
        }
        // Keyframes always take the lower end first, so the argument order flips with direction;
        // if the whole span up to limit fits, limit is returned without a search.
        if (TransformChain.fitsCell(evaluator.createKeyframe(axis, direction ? start : limit, direction ? limit : start), id)) {
            if (guardBranch() == 0) {
                while (true) {
                    if (guardBranch() == 0) {
                        return limit;
                    }
                }
            }
            return limit;
        }

        // boundary is the neighbouring double one step past start in the search direction.
        double boundary = direction ? Math.nextUp(start) : Math.nextDown(start);
        double low;
        if (direction) {
            if (guardOuter() == 0) {
                while (true) {
                    if (guardOuter() == 0) {
                        break;
                    }
                }
            }
            low = start;
        } else {
            low = boundary;
        }
        // If even the one-step span fails, start is the farthest coordinate that still fits.
        if (!TransformChain.fitsCell(evaluator.createKeyframe(axis, low, direction ? boundary : start), id)) {
            if (guardLoop() == 0) {
                while (true) {
                    if (guardOuter() == 0) {
                        return start;
                    }
                }
            }
            return start;
        }

        // The same step is applied to both endpoints here and again to mid and to the result, so
        // one loop serves both search directions.
        long step = orderedMultiply(direction);
        long startOrdered = toOrdered(boundary) * step;
        long limitOrdered = toOrdered(limit) * step;

        // Invariant: the span out to startOrdered fits and the span out to limitOrdered does not
        // (checked above); the loop stops once their unsigned gap is at most rangeLimit().
        while (Long.compareUnsigned(limitOrdered - startOrdered, rangeLimit()) > 0) {
            // Halving the difference with an unsigned shift finds the midpoint without the
            // overflow that adding the two endpoints could cause.
            long mid = startOrdered + (limitOrdered - startOrdered >>> 1);
            double x = fromOrdered(mid * step);
            // A fitting span moves the known-good end out to mid; a failing one pulls the limit
            // in, keeping the invariant.
            if (TransformChain.fitsCell(evaluator.createKeyframe(axis, direction ? start : x, direction ? x : start), id)) {
                startOrdered = mid;
            } else {
                limitOrdered = mid;
            }
        }
        // The last known-good position is scaled back and decoded with shiftC() and maskC() into
        // the farthest fitting double.
        long result = startOrdered * step;
        return Double.longBitsToDouble(result ^ result >> shiftC() & maskC());
    }

    /**
     * Picks forwardMul() for an upward search and backwardMul() for a downward one.
     */
    private long orderedMultiply(boolean direction) {
        long step;
        if (direction) {
            if (guardOuter() == 0) {
                while (true) {
                    if (guardInner() == 0) {
                        break;
                    }
                }
            }
            step = forwardMul();
        } else {
            step = backwardMul();
        }
        return step;
    }

    /**
     * Rearranges the raw bits with a shifted, masked xor so the bisection can split the range of
     * doubles as integers; fromOrdered applies its own shift and mask on the way back.
     */
    private long toOrdered(double value) {
        long bits = Double.doubleToRawLongBits(value);
        return bits ^ (bits >> shiftA() & maskA());
    }

    /**
     * Decodes a position produced inside the bisect loop back into a double for the next fitsCell
     * test.
     */
    private double fromOrdered(long encoded) {
        return Double.longBitsToDouble(encoded ^ (encoded >> shiftB() & maskB()));
    }

    // Constants resolved lazily through the bootstrap method and cached per cell.

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle or the error from resolving it, so resolution happens
        // at most once per winning store.
        Linkage _cached = Linkage.cells.get(1);
        if (_cached == null) {
            try {
                // Looks up the static method a on ConstantDecoder with the signature given by
                // bootstrapType().
                MethodHandle mh = MethodHandles.lookup()
                        .findStatic(ConstantDecoder.class, "a", bootstrapType());
                _cached = Linkage.keep(1, mh, null);
            } catch (ReflectiveOperationException err) {
                // Reflective failures are turned into a LinkageError before caching, so get() can
                // rethrow them without a checked exception.
                _cached = Linkage.keep(1, null, Linkage.failure(err));
            } catch (LinkageError err) {
                _cached = Linkage.keep(1, null, err);
            }
        }
        // Rethrows the cached error on each call; every constant accessor then catches it and
        // caches it in its own cell too.
        return (MethodHandle) _cached.get();
    }

    /**
     * The signature (Lookup, String, Class, long, int) returning Object matches the five-element
     * argument arrays each constant accessor builds.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class,
            String.class,
            Class.class,
            long.class,
            int.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every constant accessor follows this pattern: read its own cell, and on first use resolve
     * the value through the bootstrap with the caller's lookup, a name, the expected type and two
     * numbers, then store the value or the error.
     */
    private static int scaleFactor() {
        Linkage _cached = Linkage.cells.get(0);
        if (_cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                int value = ((Integer) Linkage.constant(
                        bootstrap,
                        new Object[] {
                            caller,
                            "a",
                            int.class,
                            1578347490099922713L,
                            1048109723
                        })).intValue();
                _cached = Linkage.keep(0, Integer.valueOf(value), null);
            } catch (LinkageError err) {
                _cached = Linkage.keep(0, null, err);
            }
        }
        // A ClassCastException from the unboxing cast is not caught, so in that case nothing is
        // cached and the next call resolves again.
        return ((Integer) _cached.get()).intValue();
    }

    /**
     * Used as the length of the range arrays bracket returns.
     */
    private static int pairSize() {
        Linkage _cached = Linkage.cells.get(9);
        if (_cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                int value = ((Integer) Linkage.constant(
                        bootstrap,
                        new Object[] {
                            caller,
                            "b",
                            int.class,
                            8564457271547700634L,
                            -1038068138
                        })).intValue();
                _cached = Linkage.keep(9, Integer.valueOf(value), null);
            } catch (LinkageError err) {
                _cached = Linkage.keep(9, null, err);
            }
        }
        return ((Integer) _cached.get()).intValue();
    }

    /**
     * Offset added to a coordinate before the floorEntry lookup in bracket.
     */
    private static double epsilonLow() {
        Linkage _cached = Linkage.cells.get(7);
        if (_cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                double value = ((Double) Linkage.constant(
                        bootstrap,
                        new Object[] {
                            caller,
                            "d",
                            double.class,
                            -4949731345530418437L,
                            922623341
                        })).doubleValue();
                _cached = Linkage.keep(7, Double.valueOf(value), null);
            } catch (LinkageError err) {
                _cached = Linkage.keep(7, null, err);
            }
        }
        return ((Double) _cached.get()).doubleValue();
    }

    /**
     * Mask paired with shiftB() when fromOrdered decodes a bisection midpoint.
     */
    private static long maskB() {
        Linkage _cached = Linkage.cells.get(16);
        if (_cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                long value = ((Long) Linkage.constant(
                        bootstrap,
                        new Object[] {
                            caller,
                            "d",
                            long.class,
                            -9113146580308573704L,
                            718680768
                        })).longValue();
                _cached = Linkage.keep(16, Long.valueOf(value), null);
            } catch (LinkageError err) {
                _cached = Linkage.keep(16, null, err);
            }
        }
        return ((Long) _cached.get()).longValue();
    }

    /**
     * The bisect loop stops once the unsigned gap between its ends is no more than this value.
     */
    private static long rangeLimit() {
        Linkage _cached = Linkage.cells.get(14);
        if (_cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                long value = ((Long) Linkage.constant(
                        bootstrap,
                        new Object[] {
                            caller,
                            "c",
                            long.class,
                            -1256764704386512667L,
                            -2147258647
                        })).longValue();
                _cached = Linkage.keep(14, Long.valueOf(value), null);
            } catch (LinkageError err) {
                _cached = Linkage.keep(14, null, err);
            }
        }
        return ((Long) _cached.get()).longValue();
    }

    /**
     * Step applied in the downward search.
     */
    private static long backwardMul() {
        Linkage _cached = Linkage.cells.get(11);
        if (_cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                long value = ((Long) Linkage.constant(
                        bootstrap,
                        new Object[] {
                            caller,
                            "d",
                            long.class,
                            -7947607737051387091L,
                            -922816678
                        })).longValue();
                _cached = Linkage.keep(11, Long.valueOf(value), null);
            } catch (LinkageError err) {
                _cached = Linkage.keep(11, null, err);
            }
        }
        return ((Long) _cached.get()).longValue();
    }

    /**
     * Step applied in the upward search.
     */
    private static long forwardMul() {
        Linkage _cached = Linkage.cells.get(10);
        if (_cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                long value = ((Long) Linkage.constant(
                        bootstrap,
                        new Object[] {
                            caller,
                            "a",
                            long.class,
                            -6486540816247481430L,
                            -1794307998
                        })).longValue();
                _cached = Linkage.keep(10, Long.valueOf(value), null);
            } catch (LinkageError err) {
                _cached = Linkage.keep(10, null, err);
            }
        }
        return ((Long) _cached.get()).longValue();
    }

    /**
     * Shift paired with maskC() when bisect decodes its final result.
     */
    private static int shiftC() {
        Linkage _cached = Linkage.cells.get(17);
        if (_cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                int value = ((Integer) Linkage.constant(
                        bootstrap,
                        new Object[] {
                            caller,
                            "b",
                            int.class,
                            5183402593810364646L,
                            7353745
                        })).intValue();
                _cached = Linkage.keep(17, Integer.valueOf(value), null);
            } catch (LinkageError err) {
                _cached = Linkage.keep(17, null, err);
            }
        }
        return ((Integer) _cached.get()).intValue();
    }

    /**
     * Shift paired with maskB() in fromOrdered.
     */
    private static int shiftB() {
        Linkage _cached = Linkage.cells.get(15);
        if (_cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                int value = ((Integer) Linkage.constant(
                        bootstrap,
                        new Object[] {
                            caller,
                            "c",
                            int.class,
                            6007859460979413614L,
                            -1668992607
                        })).intValue();
                _cached = Linkage.keep(15, Integer.valueOf(value), null);
            } catch (LinkageError err) {
                _cached = Linkage.keep(15, null, err);
            }
        }
        return ((Integer) _cached.get()).intValue();
    }

    /**
     * Shift paired with maskA() in toOrdered.
     */
    private static int shiftA() {
        Linkage _cached = Linkage.cells.get(12);
        if (_cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                int value = ((Integer) Linkage.constant(
                        bootstrap,
                        new Object[] {
                            caller,
                            "d",
                            int.class,
                            7209694466843344483L,
                            506539941
                        })).intValue();
                _cached = Linkage.keep(12, Integer.valueOf(value), null);
            } catch (LinkageError err) {
                _cached = Linkage.keep(12, null, err);
            }
        }
        return ((Integer) _cached.get()).intValue();
    }

    /**
     * Axis index used for z; it must select one of the three maps in cuts and must be an axis that
     * bounds.min and bounds.max accept.
     */
    private static int zAxis() {
        Linkage _cached = Linkage.cells.get(4);
        if (_cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                int value = ((Integer) Linkage.constant(
                        bootstrap,
                        new Object[] {
                            caller,
                            "d",
                            int.class,
                            2603776313796072231L,
                            -2002958779
                        })).intValue();
                _cached = Linkage.keep(4, Integer.valueOf(value), null);
            } catch (LinkageError err) {
                _cached = Linkage.keep(4, null, err);
            }
        }
        return ((Integer) _cached.get()).intValue();
    }

    /**
     * Offset added to a recorded interval's start before storing it as a key, and to a coordinate
     * before the higherEntry lookup.
     */
    private static double epsilonHigh() {
        Linkage _cached = Linkage.cells.get(8);
        if (_cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                double value = ((Double) Linkage.constant(
                        bootstrap,
                        new Object[] {
                            caller,
                            "a",
                            double.class,
                            -867926337858851297L,
                            -1067530932
                        })).doubleValue();
                _cached = Linkage.keep(8, Double.valueOf(value), null);
            } catch (LinkageError err) {
                _cached = Linkage.keep(8, null, err);
            }
        }
        return ((Double) _cached.get()).doubleValue();
    }

    /**
     * Read only by zero comparisons around steps in solve, splitPoint, subdivide, bracket and
     * bisect.
     */
    private static int guardBranch() {
        Linkage _cached = Linkage.cells.get(3);
        if (_cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                int value = ((Integer) Linkage.constant(
                        bootstrap,
                        new Object[] {
                            caller,
                            "c",
                            int.class,
                            -2102372231402913025L,
                            -2049370848
                        })).intValue();
                _cached = Linkage.keep(3, Integer.valueOf(value), null);
            } catch (LinkageError err) {
                _cached = Linkage.keep(3, null, err);
            }
        }
        return ((Integer) _cached.get()).intValue();
    }

    /**
     * Read only by zero comparisons, like guardBranch().
     */
    private static int guardOuter() {
        Linkage _cached = Linkage.cells.get(2);
        if (_cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                int value = ((Integer) Linkage.constant(
                        bootstrap,
                        new Object[] {
                            caller,
                            "b",
                            int.class,
                            -649561657894566635L,
                            983130720
                        })).intValue();
                _cached = Linkage.keep(2, Integer.valueOf(value), null);
            } catch (LinkageError err) {
                _cached = Linkage.keep(2, null, err);
            }
        }
        return ((Integer) _cached.get()).intValue();
    }

    /**
     * Read only by zero comparisons, like guardBranch().
     */
    private static int guardInner() {
        Linkage _cached = Linkage.cells.get(6);
        if (_cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                int value = ((Integer) Linkage.constant(
                        bootstrap,
                        new Object[] {
                            caller,
                            "d",
                            int.class,
                            -8568155896805878957L,
                            -97174279
                        })).intValue();
                _cached = Linkage.keep(6, Integer.valueOf(value), null);
            } catch (LinkageError err) {
                _cached = Linkage.keep(6, null, err);
            }
        }
        return ((Integer) _cached.get()).intValue();
    }

    /**
     * Read only by zero comparisons, like guardBranch().
     */
    private static int guardLoop() {
        Linkage _cached = Linkage.cells.get(5);
        if (_cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                int value = ((Integer) Linkage.constant(
                        bootstrap,
                        new Object[] {
                            caller,
                            "a",
                            int.class,
                            -5492253195334519554L,
                            -509052119
                        })).intValue();
                _cached = Linkage.keep(5, Integer.valueOf(value), null);
            } catch (LinkageError err) {
                _cached = Linkage.keep(5, null, err);
            }
        }
        return ((Integer) _cached.get()).intValue();
    }

    /**
     * Mask paired with shiftA() in toOrdered.
     */
    private static long maskA() {
        Linkage _cached = Linkage.cells.get(13);
        if (_cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                long value = ((Long) Linkage.constant(
                        bootstrap,
                        new Object[] {
                            caller,
                            "a",
                            long.class,
                            -4093814419091435857L,
                            1589202752
                        })).longValue();
                _cached = Linkage.keep(13, Long.valueOf(value), null);
            } catch (LinkageError err) {
                _cached = Linkage.keep(13, null, err);
            }
        }
        return ((Long) _cached.get()).longValue();
    }

    /**
     * Mask paired with shiftC() in bisect's final decode.
     */
    private static long maskC() {
        Linkage _cached = Linkage.cells.get(18);
        if (_cached == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                long value = ((Long) Linkage.constant(
                        bootstrap,
                        new Object[] {
                            caller,
                            "c",
                            long.class,
                            -2171515297269484201L,
                            -607470973
                        })).longValue();
                _cached = Linkage.keep(18, Long.valueOf(value), null);
            } catch (LinkageError err) {
                _cached = Linkage.keep(18, null, err);
            }
        }
        return ((Long) _cached.get()).longValue();
    }

    /**
     * Holds either a resolved value or the error from resolving it, one instance per cell of the
     * shared array.
     */
    private static final class Linkage {

        /**
         * Nineteen cells, and each index from 0 to 18 belongs to exactly one accessor in the
         * enclosing class, so a new constant needs both a free index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(19);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, so when threads race the first stored result
         * wins and every caller gets that same instance back.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on each call, so a failed resolution fails the same way every
         * time without being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and accepts the result only if it is a CallSite whose target type
         * equals args[2]; errors pass through unchanged and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] has to be a MethodType for this equality to hold.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, invokes it
         * with args, and converts the result to the type in args[2]; errors pass through unchanged
         * and any other throwable becomes a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the requested class converts the bootstrap result to that type
                // through invoke, so a primitive class such as int.class comes back boxed, and a
                // result of the wrong type fails here.
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Converts a reflective exception into the matching LinkageError so it can be cached and
         * rethrown without a checked exception.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError) err.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the three checks below replace it for
            // access, method and field failures.
            LinkageError converted = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                converted = new IllegalAccessError(err.getMessage());
            }
            if (err instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(err.getMessage());
            }
            if (err instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(err.getMessage());
            }
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            converted.initCause(err.getCause() == null ? err : err.getCause());
            return converted;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
