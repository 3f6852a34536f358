/*
 * Decides for a direction vector and a pair of value ranges whether the corners of the box they
 * span all satisfy one of several angular tests, giving true, false, or null when undecided.
 * checkFunctionPair builds the ranges by sampling two functions at a bounding box's extremes, and
 * checkBoxPair takes them from the bounds of two Interval3 values. Both compare the verdict of
 * doCheckFunctionPair with the caller's expected intersecting flag. Limits, corner count and axis
 * masks come from accessors that resolve each value once through ConstantBootstrap and cache it,
 * or its LinkageError, in a shared slot array, so every thread sees the same value.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.DoubleUnaryOperator;

final class IntervalTester {

    /**
     * Resolved during class initialization, so a LinkageError from the bootstrap escapes here and
     * leaves the class unusable.
     */
    static final double scalar = rotationScaleFactor();

    static final double radians = rotationAngle();

    /**
     * The three tangents are computed once at class load and shared by every call of
     * doCheckFunctionPair, which compares cross products against tangent times dot product instead
     * of computing angles per corner.
     */
    private static final double tanRadians = Math.tan(upperAngle());
    private static final double craftTanHalfRadians = Math.tan(sideAngle());
    private static final double craftTanRadians = Math.tan(lowerAngle());

    private IntervalTester() {}

    /**
     * Returns null when doCheckFunctionPair cannot decide; otherwise returns true exactly when its
     * verdict equals intersecting.
     */
    static Boolean checkFunctionPair(boolean intersecting, Vector2 normal,
                                     DoubleUnaryOperator fn0, DoubleUnaryOperator fn1,
                                     BoundingBox2 boundingBox) {
        double d0 = fn0.applyAsDouble(boundingBox.min(0));
        double d1 = fn0.applyAsDouble(boundingBox.max(0));
        // fn1's low sample uses the minorIndex() axis and its high sample the majorIndex() axis of
        // the bounding box.
        double d2 = fn1.applyAsDouble(boundingBox.min(minorIndex()));
        double d3 = fn1.applyAsDouble(boundingBox.max(majorIndex()));

        // Each pair of samples is ordered with min and max, so a decreasing function still gives a
        // valid range, for example d0 = 5 and d1 = 2 become 2 to 5.
        Boolean result = doCheckFunctionPair(
                normal,
                Math.min(d0, d1),
                Math.max(d0, d1),
                Math.min(d2, d3),
                Math.max(d2, d3)
        );
        // The value of matches is fixed before any guard check; the guards only choose whether it
        // is returned at once or after a further guard loop.
        Boolean matches;
        if (result == null) {
            if (branchGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }
            matches = null;
        } else {
            // The labelled block lets the mismatch case skip the guard loop below without changing
            // same.
            boolean same;
            check: {
                if (result.booleanValue() == intersecting) {
                    same = true;
                } else {
                    same = false;
                    if (exitGuard() != 0) {
                        break check;
                    }
                }
                while (true) {
                    if (branchGuard() == 0) {
                        break;
                    }
                }
            }
            matches = same;
            if (exitGuard() != 0) {
                return matches;
            }
        }
        while (true) {
            if (returnGuard() == 0) {
                break;
            }
        }
        return matches;
    }

    /**
     * Same contract as checkFunctionPair, but the two ranges are taken directly from the Interval3
     * lower and upper bounds with no sampling.
     */
    static Boolean checkBoxPair(boolean intersecting, Vector2 normal,
                                Interval3 box0, Interval3 box1) {
        Boolean result = doCheckFunctionPair(
                normal,
                box0.lowerBound(), box0.upperBound(),
                box1.lowerBound(), box1.upperBound()
        );
        Boolean matches;
        if (result == null) {
            if (returnGuard() == 0) {
                while (true) {
                    if (returnGuard() == 0) {
                        break;
                    }
                }
            }
            matches = null;
        } else {
            boolean same;
            check: {
                // As in checkFunctionPair, same records only whether the verdict equals
                // intersecting; the guard loops around it leave that value untouched.
                if (result.booleanValue() == intersecting) {
                    if (exitGuard() == 0) {
                        while (true) {
                            if (exitGuard() == 0) {
                                break;
                            }
                        }
                    }
                    same = true;
                } else {
                    same = false;
                    if (loopGuard() != 0) {
                        break check;
                    }
                }
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }
            matches = same;
            if (branchGuard() != 0) {
                return matches;
            }
        }
        while (true) {
            if (branchGuard() == 0) {
                break;
            }
        }
        return matches;
    }

    // Returns true or false when the corners agree on a side, null when undecided.
    private static Boolean doCheckFunctionPair(Vector2 normal,
                                               double min0, double max0,
                                               double min1, double max1) {
        // The normal's components are read once and reused for every corner in the loop below.
        double ux = normal.x();
        double uy = normal.y();

        // A normal accepted by VectorMath.withinRadius gives no usable direction, so no verdict is
        // attempted.
        if (VectorMath.withinRadius(ux, uy)) {
            if (returnGuard() == 0) {
                while (true) {
                    if (returnGuard() == 0) {
                        return null;
                    }
                }
            }
            return null;
        }

        // Each Math.min(Math.max(floor, min), max) clamps the floor value into its range, giving
        // the range point nearest that floor; for floor 0 and range 2 to 5 the result is 2.
        if (VectorMath.withinOuterRadius(Math.min(Math.max(clampFloor(), min0), max0),
                Math.min(Math.max(secondClampFloor(), min1), max1))) {
            if (returnGuard() == 0) {
                while (true) {
                    if (returnGuard() == 0) {
                        return null;
                    }
                }
            }
            return null;
        }

        // Each flag starts true and is ANDed per corner, so it ends true only if every visited
        // corner passes its test.
        boolean allEdge = true;
        boolean allCorner = true;

        boolean allCraft = true;

        boolean all = true;
        boolean allMirrored = true;

        // The corner index i encodes which bound each coordinate takes, so cornerCount() and the
        // minorIndex() mask together decide which of the four combinations are visited.
        for (int i = 0; i < cornerCount(); ++i) {
            // Bit 0 of i picks max0 over min0; for i = 3 and a minorIndex() mask sharing a bit
            // with 3, the corner is (max0, max1).
            double cx = (i & 1) != 0
                    ? max0 : min0;
            double cy = (i & minorIndex()) != 0
                    ? max1 : min1;

            // dot is the projection of the corner on the normal and ruv the 2D cross product; for
            // normal (1, 0) and corner (2, 1), dot = 2 and ruv = 1.
            double dot = ux * cx + uy * cy;
            double ruv = ux * cy - uy * cx;

            // With a positive dot this asks whether ruv / dot lies above craftTanRadians and at
            // most tanRadians; allCorner applies the same test to -ruv, the mirror image across
            // the normal.
            allEdge &= ruv > craftTanRadians * dot && ruv <= tanRadians * dot;
            allCorner &= -ruv > craftTanRadians * dot && -ruv <= tanRadians * dot;

            // Holds only when every corner projects below clampFloor() along the normal.
            allCraft &= dot < clampFloor();

            // all and allMirrored bound the cross product against the half-angle tangent from
            // opposite sides, each with its own limit.
            all &= craftTanHalfRadians * dot - ruv < sideLimit();
            allMirrored &= craftTanHalfRadians * dot + ruv < clampFloor();
        }

        // Final verdict: true when allEdge or allCorner holds; otherwise false when any of
        // allCraft, all or allMirrored holds; null when none holds.
        if (!allEdge) {
            if (loopGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }
            if (!allCorner) {
                if (!allCraft) {
                    if (exitGuard() == 0) {
                        while (true) {
                            if (loopGuard() == 0) {
                                break;
                            }
                        }
                    }
                    // Reached only when allEdge, allCorner and allCraft all failed, so the two
                    // remaining tests decide between false and null.
                    if (!all) {
                        if (!allMirrored) {
                            return null;
                        }
                        if (exitGuard() != 0) {
                            return false;
                        }
                    }
                }
                while (true) {
                    if (exitGuard() == 0) {
                        break;
                    }
                }
                return false;
            }
            if (branchGuard() != 0) {
                return true;
            }
        }
        // Falling out of the !allEdge block means allEdge or allCorner held, so the result is
        // true.
        while (true) {
            if (loopGuard() == 0) {
                break;
            }
        }
        return true;
    }

    /**
     * Reads cache slot 0; on first use it asks the bootstrap for a double and stores either the
     * value or the LinkageError, which get() rethrows on every later call.
     */
    private static double rotationScaleFactor() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 8096993856363098916L,
                        -1972486724), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // The cached Object is unboxed to double here, so the bootstrap result must already have
        // been converted by Linkage.constant.
        return (double) linked.get();
    }

    /**
     * Looks up the static method a of ConstantBootstrap once and caches it in slot 1; every
     * constant accessor depends on it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are turned into the matching LinkageError so they
                // can be cached and rethrown like linkage failures.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap must take a lookup, a name, a requested type, a long and an int, and return
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same caching pattern as rotationScaleFactor, using slot 2; each accessor in this group owns
     * a distinct slot from 0 to 15 and must keep it.
     */
    private static double rotationAngle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 4110564106089034025L,
                        2055597868), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double upperAngle() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 2688616228997720235L,
                        -82209487), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double sideAngle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -7509171346502355998L,
                        1278209146), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double lowerAngle() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 2459405309746393899L,
                        -329848291), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * The int accessors follow the same pattern; their result is unboxed to int, so the bootstrap
     * must return a value convertible to int.
     */
    private static int minorIndex() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -7755335138535432885L,
                        111541828), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int majorIndex() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -6433086243883634871L,
                        1513645535), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * The guard accessors feed only the control paths of the checks; each resolves once and then
     * returns the cached value.
     */
    private static int branchGuard() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -3677969627245469750L,
                        1842651406), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int loopGuard() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -2225302128868409756L,
                        1153416977), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int exitGuard() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -1764749979404010048L,
                        -2147163449), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int returnGuard() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 1956460763667138609L,
                        -215236212), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Used both as a clamp floor on the first range and as the limit for the allCraft and
     * allMirrored tests.
     */
    private static double clampFloor() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 2628971385001962791L,
                        -1454464053), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double secondClampFloor() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -8089281868532444381L,
                        1853707559), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Sets how many corner indices the loop in doCheckFunctionPair visits.
     */
    private static int cornerCount() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -5380664327826138866L,
                        1433213227), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 15 is the last index that the 16-cell array in Linkage can hold.
     */
    private static double sideLimit() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 3416163492917953018L,
                        735940808), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (double) linked.get();
    }

    // Caches each bootstrapped constant, or the linkage error it raised, once per slot.
    private static final class Linkage {
        /**
         * Fixed size 16 matches the slot numbers 0 to 15 used by the accessors; a larger index
         * would throw IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(16);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer store a result, and returning the stored cell
         * means racing callers all use that same winner even if their own result differed.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on each call, so a constant that failed once keeps failing
         * instead of being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap and requires a CallSite whose target type equals arguments[2];
         * Errors pass through unchanged and any other throwable becomes a BootstrapMethodError.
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
         * Rejects a bootstrap taking fewer than two parameters or whose first parameter is not a
         * Lookup, before invoking it.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle for the requested type converts
                // it, unboxing for double or int, and an incompatible result throws, which is
                // wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * An existing LinkageError cause is returned as is; otherwise the exception type chooses
         * the error class.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default, replaced by a more specific error for
            // access, method or field lookup failures.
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
            // The new error's cause is the underlying cause when present, else the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable without a checked declaration by relying on the erased cast to T;
         * the RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
