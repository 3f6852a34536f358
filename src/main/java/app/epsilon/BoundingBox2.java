/*
 * An immutable axis-aligned box in three dimensions with inclusive double bounds. It offers
 * per-axis reads and copies, overlap and containment tests, subtraction into disjoint pieces, and
 * merging of touching boxes. Axis 0 is X, 1 is Y, and any other index is Z; subtractInto and
 * mergeAdjacent are built on min, max and withAxis. Many methods also call probe methods, which
 * resolve int constants once through a bootstrap method and cache them in a shared LinkageCell
 * array. Those calls pick between an early return and a trailing loop after the result is fixed,
 * except where they set the axis loop bounds in subtractInto and mergeAdjacent.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Each bound is inclusive, so a box with min equal to max on an axis still holds that plane;
 * nothing here requires min to be at most max, which isInverted reports.
 */
public record BoundingBox2(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {


    /**
     * Returns the lower bound for an axis index, read before any probe-driven loop, so the probes
     * never alter which field is returned.
     */
    double min(int axis) {
        double value;
        if (axis == 0) {
            if (probe0() == 0) {
                while (true) {
                    if (probe1() == 0) {
                        break;
                    }
                }
            }
            value = minX;
        } else if (axis == 1) {
            if (probe2() == 0) {
                while (true) {
                    if (probe3() == 0) {
                        break;
                    }
                }
            }
            value = minY;
        } else {
            value = minZ;
            if (probe3() != 0) {
                return value;
            }
        }
        // Shared tail for the X and Y branches and for the Z branch when probe3 is zero; it only
        // waits on probe0 and leaves value untouched.
        while (true) {
            if (probe0() == 0) {
                break;
            }
        }
        return value;
    }

    /**
     * Upper-bound counterpart of min with the same mapping: 0 to maxX, 1 to maxY, anything else to
     * maxZ.
     */
    double max(int axis) {
        double value;
        if (axis == 0) {
            if (probe1() == 0) {
                while (true) {
                    if (probe1() == 0) {
                        break;
                    }
                }
            }
            value = maxX;
        } else if (axis == 1) {
            if (probe0() == 0) {
                while (true) {
                    if (probe2() == 0) {
                        break;
                    }
                }
            }
            value = maxY;
        } else {
            value = maxZ;
            if (probe2() != 0) {
                return value;
            }
        }
        while (true) {
            if (probe3() == 0) {
                break;
            }
        }
        return value;
    }

    /**
     * Builds a new box that replaces both bounds of one axis and copies the other four; this
     * record is never modified, and the new bounds are not checked for order.
     */
    BoundingBox2 withAxis(int axis, double min, double max) {
        BoundingBox2 result;
        switch (axis) {
            case 0:
                result = new BoundingBox2(min, max, minY, maxY, minZ, maxZ);
                break;
            case 1:
                result = new BoundingBox2(minX, maxX, min, max, minZ, maxZ);
                break;
            // As in min and max, any axis other than 0 or 1 replaces the Z bounds.
            default:
                result = new BoundingBox2(minX, maxX, minY, maxY, min, max);
                if (probe3() != 0) {
                    return result;
                }
                break;
        }
        while (true) {
            if (probe0() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * True when min exceeds max on at least one axis; comparisons with NaN are false, so a NaN
     * bound never counts as inverted.
     */
    boolean isInverted() {
        boolean result;
        decided: {
            inverted: {
                if (!(minX > maxX)) {
                    if (probe1() == 0) {
                        while (true) {
                            if (probe1() == 0) {
                                break;
                            }
                        }
                    }
                    // An inverted X skips this whole test and falls through to result = true; the
                    // same happens for an inverted Y, and an inverted Z reaches result = true by
                    // way of the probe2 check.
                    if (!(minY > maxY)) {
                        if (!(minZ > maxZ)) {
                            result = false;
                            if (probe3() != 0) {
                                return result;
                            }
                            break decided;
                        }
                        if (probe2() != 0) {
                            break inverted;
                        }
                    }
                }
                while (true) {
                    if (probe2() == 0) {
                        break;
                    }
                }
            }
            result = true;
        }
        while (true) {
            if (probe0() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * True only when all six bounds are neither NaN nor infinite; the first non-finite bound drops
     * straight to result = false.
     */
    boolean isFinite() {
        boolean result;
        decided: {
            if (Double.isFinite(minX)) {
                if (probe0() == 0) {
                    while (true) {
                        if (probe2() == 0) {
                            break;
                        }
                    }
                }
                if (Double.isFinite(maxX)) {
                    if (probe0() == 0) {
                        while (true) {
                            if (probe3() == 0) {
                                break;
                            }
                        }
                    }
                    if (Double.isFinite(minY) && Double.isFinite(maxY)) {
                        if (probe1() == 0) {
                            while (true) {
                                if (probe3() == 0) {
                                    break;
                                }
                            }
                        }
                        if (Double.isFinite(minZ)) {
                            if (probe1() == 0) {
                                while (true) {
                                    if (probe1() == 0) {
                                        break;
                                    }
                                }
                            }
                            if (Double.isFinite(maxZ)) {
                                if (probe2() == 0) {
                                    while (true) {
                                        if (probe2() == 0) {
                                            break;
                                        }
                                    }
                                }
                                result = true;
                                break decided;
                            }
                        }
                    }
                }
            }
            result = false;
            if (probe3() != 0) {
                return result;
            }
        }
        while (true) {
            if (probe0() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Overlap is tested per axis with inclusive bounds, so boxes that only share a face, edge or
     * corner count as intersecting. For example, X ranges [0,1] and [1,2] pass on X. Any NaN bound
     * makes the result false.
     */
    boolean intersects(BoundingBox2 other) {
        boolean result;
        decided: {
            if (minX <= other.maxX) {
                if (probe0() == 0) {
                    while (true) {
                        if (probe2() == 0) {
                            break;
                        }
                    }
                }
                if (other.minX <= maxX && minY <= other.maxY) {
                    if (probe0() == 0) {
                        while (true) {
                            if (probe3() == 0) {
                                break;
                            }
                        }
                    }
                    if (other.minY <= maxY) {
                        if (probe1() == 0) {
                            while (true) {
                                if (probe1() == 0) {
                                    break;
                                }
                            }
                        }
                        if (minZ <= other.maxZ) {
                            if (probe2() == 0) {
                                while (true) {
                                    if (probe3() == 0) {
                                        break;
                                    }
                                }
                            }
                            if (other.minZ <= maxZ) {
                                result = true;
                                break decided;
                            }
                        }
                    }
                }
            }
            result = false;
            if (probe3() != 0) {
                return result;
            }
        }
        while (true) {
            if (probe0() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Appends to output boxes that together cover this box minus other, and that don't overlap
     * each other. Without overlap this box is added unchanged; otherwise slabs are cut off axis by
     * axis. Example on X: this [0,10], other [4,6] adds [0, nextDown(4)] and [nextUp(6), 10], then
     * shrinks current to [4,6] before the next axis.
     */
    void subtractInto(BoundingBox2 other, List output) {
        if (!intersects(other)) {
            if (probe1() == 0) {
                while (true) {
                    if (probe0() == 0) {
                        break;
                    }
                }
            }
            // The same instance is added rather than a copy, which is fine since the record is
            // immutable.
            output.add(this);
            return;
        }

        BoundingBox2 current = this;
        // Runs axes 0 through probe4's value inclusive; min, max and withAxis map every index from
        // 2 upward to Z.
        for (int axis = 0; axis <= probe4(); ++axis) {
            if (current.min(axis) < other.min(axis)) {
                // nextDown keeps the piece from including other's min coordinate, which stays
                // inside other because the bounds are inclusive.
                output.add(current.withAxis(axis, current.min(axis), Math.nextDown(other.min(axis))));
            }
            if (other.max(axis) < current.max(axis)) {
                // nextUp does the same on the high side, so no piece shares other's max
                // coordinate.
                output.add(current.withAxis(axis, Math.nextUp(other.max(axis)), current.max(axis)));
            }
            // current is clamped to the overlap on this axis, so slabs cut on later axes don't
            // repeat volume already emitted on earlier ones.
            current = current.withAxis(axis, Math.max(current.min(axis), other.min(axis)), Math.min(current.max(axis), other.max(axis)));
        }
    }

    /**
     * Shifts both bounds of each axis by the same amount, so extents stay the same apart from
     * floating-point rounding.
     */
    BoundingBox2 offset(double x, double y, double z) {
        return new BoundingBox2(this.minX + x, this.maxX + x, this.minY + y, this.maxY + y, this.minZ + z, this.maxZ + z);
    }

    /**
     * Smallest box covering both inputs, taken per axis with Math.min and Math.max. It is not
     * checked for inverted or non-finite inputs.
     */
    BoundingBox2 union(BoundingBox2 other) {
        return new BoundingBox2(Math.min(this.minX, other.minX), Math.max(this.maxX, other.maxX), Math.min(this.minY, other.minY), Math.max(this.maxY, other.maxY), Math.min(this.minZ, other.minZ), Math.max(this.maxZ, other.maxZ));
    }

    /**
     * True when other lies fully inside this box with inclusive bounds, so an identical box counts
     * as contained. A NaN on either side makes it false.
     */
    boolean containsBox(BoundingBox2 other) {
        boolean result;
        decided: {
            if (minX <= other.minX) {
                if (probe3() == 0) {
                    while (true) {
                        if (probe2() == 0) {
                            break;
                        }
                    }
                }
                if (other.maxX <= maxX && minY <= other.minY) {
                    if (probe0() == 0) {
                        while (true) {
                            if (probe1() == 0) {
                                break;
                            }
                        }
                    }
                    if (other.maxY <= maxY) {
                        if (probe2() == 0) {
                            while (true) {
                                if (probe3() == 0) {
                                    break;
                                }
                            }
                        }
                        if (minZ <= other.minZ) {
                            if (probe1() == 0) {
                                while (true) {
                                    if (probe3() == 0) {
                                        break;
                                    }
                                }
                            }
                            if (other.maxZ <= maxZ) {
                                if (probe1() == 0) {
                                    while (true) {
                                        if (probe0() == 0) {
                                            break;
                                        }
                                    }
                                }
                                result = true;
                                break decided;
                            }
                        }
                    }
                }
            }
            result = false;
            if (probe2() != 0) {
                return result;
            }
        }
        while (true) {
            if (probe0() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Inclusive test on all three coordinates, so a point on a face or corner is inside; a NaN
     * coordinate gives false.
     */
    boolean containsPoint(Vec3 vector) {
        boolean result;
        decided: {
            if (minX <= vector.x()) {
                if (probe3() == 0) {
                    while (true) {
                        if (probe2() == 0) {
                            break;
                        }
                    }
                }
                if (vector.x() <= maxX) {
                    if (probe0() == 0) {
                        while (true) {
                            if (probe1() == 0) {
                                break;
                            }
                        }
                    }
                    if (minY <= vector.y()) {
                        if (probe2() == 0) {
                            while (true) {
                                if (probe3() == 0) {
                                    break;
                                }
                            }
                        }
                        if (vector.y() <= maxY) {
                            if (probe1() == 0) {
                                while (true) {
                                    if (probe3() == 0) {
                                        break;
                                    }
                                }
                            }
                            if (minZ <= vector.z() && vector.z() <= maxZ) {
                                if (probe1() == 0) {
                                    while (true) {
                                        if (probe0() == 0) {
                                            break;
                                        }
                                    }
                                }
                                result = true;
                                break decided;
                            }
                        }
                    }
                }
            }
            result = false;
            if (probe0() != 0) {
                return result;
            }
        }
        while (true) {
            if (probe2() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Returns the single box made by joining this and other when they touch along exactly one axis
     * and match on the others; otherwise returns null. Example on X: this [0, a] and other
     * [nextUp(a), 5], with equal Y and Z, gives [0, 5].
     */
    BoundingBox2 mergeAdjacent(BoundingBox2 other) {
        for (int axis = 0; axis <= probe5(); ++axis) {
            boolean aligned = true;
            // Checks every other axis from 0 to probe6's value for equal bounds; the axis being
            // merged is skipped.
            for (int i = 0; i <= probe6(); ++i) {
                if (i == axis || this.min(i) == other.min(i) && this.max(i) == other.max(i)) continue;
                aligned = false;
                break;
            }
            if (!aligned) continue;
            // Touching means the next double above one box's max is the other's min, the spacing
            // that subtractInto leaves between pieces. An actual overlap or gap does not match.
            if (Math.nextUp(this.max(axis)) == other.min(axis)) {
                return this.withAxis(axis, this.min(axis), other.max(axis));
            }
            // The reverse order, other below this, is checked before moving to the next axis.
            if (Math.nextUp(other.max(axis)) != this.min(axis)) continue;
            return this.withAxis(axis, other.min(axis), this.max(axis));
        }
        // null means no axis allowed a merge; callers must check for it.
        return null;
    }


    // Int constants resolved once through the bootstrap method and cached per cell.
    private static int probe0() {
        // Slot 0 caches this constant; the first call resolves it, and later calls reuse the
        // stored value or rethrow the stored error.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                // Calls the bootstrap with a lookup, a name, the int type and two numbers;
                // constant returns the boxed int that get later unboxes.
                linked = LinkageCell.keep(0, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -345767118999544169L, 1916497997), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        return (int)linked.get();
    }

    /**
     * Slot 1 caches the bootstrap handle to Bootstraps.a with the type from bootstrapType, so each
     * probe shares one lookup.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A failed reflective lookup is turned into a LinkageError so it can be cached in
                // the cell and rethrown by get like the other errors.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Bootstrap shape: lookup, name, requested type, a long and an int, returning Object. constant
     * relies on this order, reading the requested type at index 2.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class });
    }

    private static int probe1() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -8950676377791775235L, -996943028), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (int)linked.get();
    }

    private static int probe2() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -5000112340022422724L, -494111418), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return (int)linked.get();
    }

    private static int probe3() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 8704785513268843490L, -2049103324), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        return (int)linked.get();
    }

    private static int probe4() {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 4741374800331818913L, 97344193), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        return (int)linked.get();
    }

    private static int probe5() {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -6919919064018752819L, -80894176), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        return (int)linked.get();
    }

    private static int probe6() {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -6939462644241735726L, -819489088), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        return (int)linked.get();
    }

    // Holds either a resolved value or the linkage error raised while resolving it.
    private static final class LinkageCell {
        /**
         * Eight slots: 0 and 2 to 7 hold probe constants and 1 holds the bootstrap handle. A null
         * slot means not yet resolved.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a new cell only if the slot is still empty, then returns whatever the slot holds,
         * so threads that race on first resolution all end up with the same value or error.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            LinkageCell next = new LinkageCell(value, error);
            cells.compareAndSet(cell, null, next);
            return cells.get(cell);
        }

        /**
         * A cell with an error rethrows that same error object on every call, so a failed
         * resolution fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and requires a CallSite whose target type equals arguments[2]; other
         * Errors pass through as they are, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
         * Resolves a constant by running the bootstrap, then converting its result to the type
         * passed at arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, with a Lookup first, as the
                // arguments passed in assume.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object made = bootstrap.invokeWithArguments(arguments);
                // Passing the result through an identity handle of the requested type converts it
                // to that type. For int.class a non-Integer result fails here and is wrapped as
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A LinkageError cause is
         * returned as it is; IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error forms, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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
            // The cause is the exception's own cause when there is one, or else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * T is inferred at the call site, which lets any Throwable, checked ones included, be
         * thrown without a throws clause. The method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
