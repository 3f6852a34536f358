/*
 * Keeps a three-axis grid whose cells are bounded by per-axis coordinate arrays, plus a flat
 * occupancy array, a flat table of values and a periodic flag. The constructor finds the
 * coordinate box around the filled cells once, and the accessors read that box back. Strides,
 * slots, sentinels and hash factors come from private static helpers. On first use each helper
 * resolves its number through a bootstrap method on ConstantBootstrap and caches the result, or
 * the linkage failure, in its own LinkCache slot. Every later call returns that cached value or
 * rethrows that failure.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class VoxelGrid {
    /**
     * One coordinate array per axis, with one more entry than there are cells along that axis, so
     * cell i spans axes[a][i] to axes[a][i + 1].
     */
    private final double[][] axes;
    /**
     * Flat occupancy with x varying fastest: cell (i, j, k) sits at i + xMax * (j + yMax * k). For
     * axis lengths 4, 3 and 2, xMax is 3 and yMax is 2, so cell (1, 1, 0) is index 1 + 3 * (1 + 0)
     * = 4.
     */
    private final boolean[] filled;
    private final double[] values;
    private final boolean periodic;
    /**
     * Minimum coordinates at [axis] and maximum coordinates further along. It is derived from axes
     * and filled at construction and is not used by equals or hashCode.
     */
    private final double[] bounds;

    /**
     * The arrays are stored as passed, not copied, so later writes by the caller show through,
     * while bounds keeps what was computed here.
     */
    public VoxelGrid(double[][] axes, boolean[] filled, double[] values, boolean periodic) {
        this.axes = axes;
        this.filled = filled;
        this.values = values;
        this.periodic = periodic;
        // Must stay last, because computeBounds reads axes and filled through the fields assigned
        // above.
        bounds = computeBounds();
    }

    /**
     * Gives the cell count along the axis, not the last coordinate index. A zero-length axis array
     * yields -1.
     */
    public int maxIndex(int axis) {
        return axes[axis].length - 1;
    }

    public double axisValue(int axis, int index) {
        return axes[axis][index];
    }

    public boolean isPeriodic() {
        return periodic;
    }

    /**
     * True when the first minimum bound holds the noMinBound() sentinel, which computeBounds
     * writes only when no filled cell lowered minIdx[0] below its start value.
     */
    public boolean isEmpty() {
        boolean empty;
        if (bounds[0] == noMinBound()) {
            // Guard loops spin until the linked guard constant reads zero.
            if (flowGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }
            empty = true;
        } else {
            empty = false;
        }
        return empty;
    }

    public double minBound(int axis) {
        return bounds[axis];
    }

    public double maxBound(int axis) {
        // Reads the upper half of bounds at maxBoundOffset() plus the axis. computeBounds fills
        // that half at upperBoundsStart() plus the axis.
        return bounds[maxBoundOffset() + axis];
    }

    /**
     * Out-of-range indices give false instead of an exception. Each index must be at least zero
     * and below the cell count of its axis before filled is touched. The third extent uses the
     * axis chosen by zAxis().
     */
    public boolean isFilled(int i, int j, int k) {
        int xMax = maxIndex(0);
        int yMax = maxIndex(1);
        int zMax = maxIndex(zAxis());
        boolean result;
        check: {
            // The guard blocks nested in these checks never change result. They can only throw, by
            // rethrowing a cached linkage failure.
            if (i >= 0) {
                if (flowGuard() == 0) {
                    while (true) {
                        if (flowGuard() == 0) {
                            break;
                        }
                    }
                }
                if (j >= 0) {
                    if (loopGuard() == 0) {
                        while (true) {
                            if (branchGuard() == 0) {
                                break;
                            }
                        }
                    }
                    if (k >= 0) {
                        if (exitGuard() == 0) {
                            while (true) {
                                if (loopGuard() == 0) {
                                    break;
                                }
                            }
                        }
                        if (i < xMax) {
                            if (branchGuard() == 0) {
                                while (true) {
                                    if (exitGuard() == 0) {
                                        break;
                                    }
                                }
                            }
                            // The range tests short-circuit, so the array read happens only for
                            // in-range cells and cannot index outside filled.
                            if (j < yMax && k < zMax && filled[i + xMax * (j + yMax * k)]) {
                                if (loopGuard() == 0) {
                                    while (true) {
                                        if (flowGuard() == 0) {
                                            break;
                                        }
                                    }
                                }
                                result = true;
                                break check;
                            }
                        }
                    }
                }
            }
            result = false;
            // Both exits return the same false. The path taken depends only on the linked guard
            // constant.
            if (branchGuard() != 0) {
                return result;
            }
        }
        while (true) {
            if (exitGuard() == 0) {
                break;
            }
        }
        return result;
    }

    public int columnCount() {
        // Integer division drops any trailing partial row, so a values array of 10 with a stride
        // of 4 counts 2.
        return values.length / countStride();
    }

    public double valueAt(int row, int column) {
        // Row-major lookup: only the combined index is bounds-checked by the array itself.
        return values[row * rowStride() + column];
    }

    /**
     * Scans every cell and tracks the lowest cell index and the highest index plus one on each
     * axis, then turns those into coordinates. Minimums start at the cell count and maximums at 0,
     * so an axis that no filled cell reaches keeps its start value and gets a sentinel.
     */
    private double[] computeBounds() {
        int xMax = maxIndex(0);
        int yMax = maxIndex(1);
        int zMax = maxIndex(zIndex());
        int[] minIdx = new int[minArraySize()];
        minIdx[0] = xMax;
        minIdx[1] = yMax;
        minIdx[zSlot()] = zMax;
        int[] maxIdx = new int[maxArraySize()];
        maxIdx[0] = 0;
        maxIdx[1] = 0;
        maxIdx[zIndex()] = 0;
        // The loop order, z then y then x, walks filled in its storage order.
        for (int k = 0; k < zMax; k++) {
            for (int j = 0; j < yMax; j++) {
                for (int i = 0; i < xMax; i++) {
                    if (filled[i + xMax * (j + yMax * k)]) {
                        minIdx[0] = Math.min(minIdx[0], i);
                        minIdx[1] = Math.min(minIdx[1], j);
                        minIdx[zSlot()] = Math.min(minIdx[lastAxis()], k);
                        // Adding one turns a cell index into the index of its upper edge. With x
                        // coordinates 0.0, 0.5, 1.0 and 1.5 and only cell 1 filled, the minimum
                        // becomes 0.5 and the maximum axes[0][2] = 1.0.
                        maxIdx[0] = Math.max(maxIdx[0], i + 1);
                        maxIdx[1] = Math.max(maxIdx[1], j + 1);
                        maxIdx[zIndex()] = Math.max(maxIdx[zAxis()], k + 1);
                    }
                }
            }
        }
        double[] bounds = new double[boundsSize()];
        for (int axis = 0; axis <= lastAxis(); axis++) {
            // A minimum still at or above the cell count means no filled cell was seen, and
            // likewise a maximum still at 0, so the sentinels are stored instead of reading axes.
            bounds[axis] = minIdx[axis] >= maxIndex(axis) ? noMinBound() : axes[axis][minIdx[axis]];
            bounds[upperBoundsStart() + axis] = maxIdx[axis] <= 0 ? noMaxBound() : axes[axis][maxIdx[axis]];
        }
        return bounds;
    }

    @Override
    public boolean equals(Object o) {
        boolean same;
        check: {
            if (o instanceof VoxelGrid) {
                if (flowGuard() == 0) {
                    while (true) {
                        if (flowGuard() == 0) {
                            break;
                        }
                    }
                }
                // The guard blocks along this chain leave same alone. Only the array and flag
                // comparisons decide it.
                VoxelGrid other = (VoxelGrid) o;
                if (periodic == other.periodic) {
                    if (loopGuard() == 0) {
                        while (true) {
                            if (loopGuard() == 0) {
                                break;
                            }
                        }
                    }
                    if (Arrays.deepEquals(axes, other.axes)) {
                        if (branchGuard() == 0) {
                            while (true) {
                                if (branchGuard() == 0) {
                                    break;
                                }
                            }
                        }
                        if (Arrays.equals(filled, other.filled)) {
                            if (exitGuard() == 0) {
                                while (true) {
                                    if (loopGuard() == 0) {
                                        break;
                                    }
                                }
                            }
                            if (Arrays.equals(values, other.values)) {
                                if (branchGuard() == 0) {
                                    while (true) {
                                        if (exitGuard() == 0) {
                                            break;
                                        }
                                    }
                                }
                                same = true;
                                break check;
                            }
                        }
                    }
                }
            }
            same = false;
            if (exitGuard() != 0) {
                return same;
            }
        }
        while (true) {
            if (flowGuard() == 0) {
                break;
            }
        }
        return same;
    }

    @Override
    public int hashCode() {
        // Mixes the same arrays as equals but leaves out periodic. Grids that differ only there
        // share a hash, which stays consistent with equals.
        return (Arrays.deepHashCode(axes) * hashMultiplier() + Arrays.hashCode(filled)) * hashFactor()
                + Arrays.hashCode(values);
    }

    /**
     * Sentinel stored as a missing minimum. It is linked once into slot 0; a LinkageError from the
     * first attempt is cached and rethrown on every call.
     */
    private static double noMinBound() {
        LinkCache linked = LinkCache.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCache.keep(0,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 5474825981052592728L,
                        1612681397), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(0, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Finds the static bootstrap method once and caches it in slot 1. Every constant helper calls
     * this first, so a failure here surfaces through all of them.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCache linked = LinkCache.cells.get(1);
        if (linked == null) {
            try {
                // A ReflectiveOperationException is turned into a LinkageError by failure() so it
                // fits the cached error type.
                linked = LinkCache.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCache.keep(1, null, LinkCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // These parameters match the argument list each helper passes to LinkCache.constant:
        // lookup, name, requested class, then a long and an int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Follows the same pattern as noMinBound with slot 2. The int cast unboxes the value that
     * constant() returned for int.class.
     */
    private static int flowGuard() {
        LinkCache linked = LinkCache.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCache.keep(2,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 4099193243071190253L,
                        1709843772), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int loopGuard() {
        LinkCache linked = LinkCache.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCache.keep(3,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 5324999569822455094L,
                        -1753289174), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int maxBoundOffset() {
        LinkCache linked = LinkCache.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkCache.keep(4,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -4463634737603193754L,
                        -1233973880), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int zAxis() {
        LinkCache linked = LinkCache.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkCache.keep(5,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 3417258616405625678L,
                        -1903228458), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int branchGuard() {
        LinkCache linked = LinkCache.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkCache.keep(6,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -1133898734276223915L,
                        -309693242), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int exitGuard() {
        LinkCache linked = LinkCache.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkCache.keep(7,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -7868294908645991626L,
                        475678695), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int countStride() {
        LinkCache linked = LinkCache.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkCache.keep(8,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -6096984248491645613L,
                        -286089035), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int rowStride() {
        LinkCache linked = LinkCache.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkCache.keep(9,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 6260166401080359090L,
                        -1997404006), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int zIndex() {
        LinkCache linked = LinkCache.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkCache.keep(10,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -3710503923332567375L,
                        -1586039631), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int minArraySize() {
        LinkCache linked = LinkCache.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkCache.keep(11,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 2647517132302293073L,
                        1653752225), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int zSlot() {
        LinkCache linked = LinkCache.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkCache.keep(12,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -2069686627282433802L,
                        -633079787), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int maxArraySize() {
        LinkCache linked = LinkCache.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkCache.keep(13,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -8564042368885385571L,
                        1646087409), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int lastAxis() {
        LinkCache linked = LinkCache.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkCache.keep(14,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -7365558844625618312L,
                        1868471940), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int boundsSize() {
        LinkCache linked = LinkCache.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkCache.keep(15,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -4923835747611623235L,
                        -1720758654), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int upperBoundsStart() {
        LinkCache linked = LinkCache.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkCache.keep(16,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 1225315255123462949L,
                        -674796264), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double noMaxBound() {
        LinkCache linked = LinkCache.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkCache.keep(17,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -485328585151436566L,
                        822202321), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(17, null, error);
            }
        }
        return (double) linked.get();
    }

    private static int hashMultiplier() {
        LinkCache linked = LinkCache.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkCache.keep(18,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -4720130667451301655L,
                        -613199162), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(18, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int hashFactor() {
        LinkCache linked = LinkCache.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkCache.keep(19,
                        LinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 3476981049989459195L,
                        1955991925), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(19, null, error);
            }
        }
        return (int) linked.get();
    }

    // Lazily linked values, cached once per slot together with any linkage failure.
    private static final class LinkCache {
        /**
         * One entry per slot, 0 through 19, each set at most once. The first compareAndSet wins,
         * and later racers read that entry.
         */
        static final AtomicReferenceArray<LinkCache> cells = new AtomicReferenceArray<>(20);

        final Object value;

        final LinkageError error;

        LinkCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Threads that race to link the same slot all return the single stored entry, so none sees
         * a different value or error than the others.
         */
        static LinkCache keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkCache(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the same stored error instance on every call, so linking is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts the bootstrap result only if it is a CallSite whose target type equals the third
         * argument. Errors pass through unchanged and anything else is wrapped as
         * BootstrapMethodError.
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
         * The cast to T is erased, so thrown is rethrown as is without callers declaring it. The
         * RuntimeException return type lets a caller write throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Rejects a bootstrap handle unless its first parameter is a Lookup. The result then goes
         * through identity on the requested class, so a value that cannot convert, such as null
         * for int.class, fails there. Non-Error failures become BootstrapMethodError, which
         * callers cache as a LinkageError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the matching
         * error, defaulting to IncompatibleClassChangeError, for example for
         * ClassNotFoundException.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                failure = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(e.getMessage());
            }
            // The fresh error has no cause yet, so initCause succeeds. It links the underlying
            // cause when there is one, or else the exception itself.
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }
    }

}
