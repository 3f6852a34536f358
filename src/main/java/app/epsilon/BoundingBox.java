/*
 * Immutable axis-aligned box in three dimensions whose constructor orders each min/max pair, so
 * every box built by translate, stretch, union, inflate or deflate comes out normalized. Face
 * coordinates are read directly or through minCoord/maxCoord, and calculateOffset clips a segment
 * against those faces to find the nearest entry point. Many branches consult int and double values
 * from the private loader methods. Each loader resolves its value once through a bootstrap method
 * handle and stores it, or the LinkageError it raised, in one slot of a shared 19-slot
 * AtomicReferenceArray. Later calls return the stored value or rethrow the stored error, and the
 * three public static fields are filled from loaders during class initialization.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record BoundingBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {

    /**
     * Canonical constructor that swaps any reversed pair so that min never exceeds max on an axis;
     * for example, minX 3 and maxX 1 are stored as minX 1 and maxX 3. Each assignment reads the
     * original parameters rather than the fields already set, so the Math.max calls still see the
     * unswapped inputs.
     */
    public BoundingBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
    }

    // The guard loops spin for as long as the bootstrap-supplied guard value is non-zero.
    public double minCoord(int axis) {
        double value;
        // Axis 0 reads X and 1 reads Y. Any other value, including a negative one or one above 2,
        // falls through to Z.
        if (axis == 0) {
            if (guardFirst() == 0) {
                while (guardSecond() != 0) {
                }
            }
            value = this.minX;
        } else if (axis == 1) {
            if (guardFirst() == 0) {
                while (guardThird() != 0) {
                }
            }
            value = minY;
        } else {
            value = minZ;
            // The Z branch may return at once and skip the trailing guard loop.
            if (flagAValue() != 0) {
                return value;
            }
        }
        while (guardSecond() != 0) {
        }
        return value;
    }

    /**
     * Get the specified maximum coordinate of the box.
     */
    public double maxCoord(int axis) {
        double value;
        // Uses the same axis mapping as minCoord: 0 is X, 1 is Y, and anything else is Z.
        if (axis == 0) {
            if (guardThird() == 0) {
                while (guardFirst() != 0) {
                }
            }
            value = this.maxX;
        } else if (axis == 1) {
            if (flagAValue() == 0) {
                while (guardThird() != 0) {
                }
            }
            value = maxY;
        } else {
            value = maxZ;
            if (flagAValue() != 0) {
                return value;
            }
        }
        while (guardSecond() != 0) {
        }
        return value;
    }

    /**
     * Shifts both corners by the same offsets, so the size does not change; (0,0,0)-(1,1,1) moved
     * by (2,0,-1) becomes (2,0,-1)-(3,1,0).
     */
    public BoundingBox translate(double x, double y, double z) {
        return new BoundingBox(this.minX + x, this.minY + y, this.minZ + z, this.maxX + x, this.maxY + y, this.maxZ + z);
    }

    /**
     * Extends one side per axis. An amount below that axis's lower threshold is added to the min
     * coordinate, an amount above its upper threshold is added to the max coordinate, and an
     * amount between the two leaves the axis alone. X compares against thresholdFirst on both
     * sides, Y against thresholdFirst then thresholdSecond, and Z against thresholdSecond then
     * thresholdThird.
     */
    public BoundingBox stretch(double x, double y, double z) {
        double newMinX = this.minX;
        double newMinY = this.minY;
        double newMinZ = this.minZ;
        double newMaxX = this.maxX;
        double newMaxY = this.maxY;
        double newMaxZ = this.maxZ;
        // The labeled block lets the max-side path break past the trailing guard loop.
        xAxis: {
            if (x < thresholdFirst()) {
                if (guardSecond() == 0) {
                    while (flagAValue() != 0) {
                    }
                }
                newMinX += x;
            } else if (x > thresholdFirst()) {
                newMaxX += x;
                if (guardThird() != 0) {
                    break xAxis;
                }
            }
            while (flagAValue() != 0) {
            }
        }
        if (y < thresholdFirst()) {
            newMinY += y;
        } else if (y > thresholdSecond()) {
            if (guardThird() == 0) {
                while (guardSecond() != 0) {
                }
            }
            newMaxY += y;
        }
        zAxis: {
            if (z < thresholdSecond()) {
                if (guardThird() == 0) {
                    while (guardThird() != 0) {
                    }
                }
                newMinZ += z;
            } else if (z > thresholdThird()) {
                if (guardFirst() == 0) {
                    while (flagAValue() != 0) {
                    }
                }
                newMaxZ += z;
                if (guardFirst() != 0) {
                    break zAxis;
                }
            }
            while (guardSecond() != 0) {
            }
        }
        // The constructor reorders the bounds, so a stretch that pushes a min past its max still
        // yields an ordered box.
        return new BoundingBox(newMinX, newMinY, newMinZ, newMaxX, newMaxY, newMaxZ);
    }

    /**
     * Builds the smallest box enclosing both, from the per-axis minimum of the mins and maximum of
     * the maxes; X ranges 0..1 and 3..4 give 0..4, which covers the gap between them. A null other
     * throws NullPointerException.
     */
    public BoundingBox union(BoundingBox other) {
        return new BoundingBox(Math.min(this.minX, other.minX), Math.min(this.minY, other.minY), Math.min(this.minZ, other.minZ),
                Math.max(this.maxX, other.maxX), Math.max(this.maxY, other.maxY), Math.max(this.maxZ, other.maxZ));
    }

    /**
     * Shrinks every face inward by flipping the sign for inflate. If the amount exceeds half an
     * extent the faces cross and the constructor swaps them back, so deflate(1) on X range 0..1
     * first computes 1..0 and then stores 0..1.
     */
    public BoundingBox deflate(double amount) {
        return inflate(-amount);
    }

    /**
     * Moves every face outward by amount, so each extent grows by twice that; inflate(0.5) turns X
     * range 0..1 into -0.5..1.5.
     */
    public BoundingBox inflate(double amount) {
        return new BoundingBox(minX - amount, minY - amount, minZ - amount,
                maxX + amount, maxY + amount, maxZ + amount);
    }

    /**
     * Returns true only when the open ranges overlap on all three axes. The comparisons are
     * strict, so boxes that only touch do not count: this maxX 1 against otherMinX 1 fails the X
     * test.
     */
    public boolean intersects(double otherMinX, double otherMinY, double otherMinZ,
                              double otherMaxX, double otherMaxY, double otherMaxZ) {
        boolean result;
        // The labeled block lets the path where all six tests pass break out with true, while any
        // failed test falls through to false.
        check: {
            if (this.minX < otherMaxX && this.maxX > otherMinX) {
                if (guardThird() == 0) {
                    while (guardThird() != 0) {
                    }
                }
                if (this.minY < otherMaxY) {
                    if (flagAValue() == 0) {
                        while (guardFirst() != 0) {
                        }
                    }
                    if (this.maxY > otherMinY) {
                        if (guardSecond() == 0) {
                            while (guardSecond() != 0) {
                            }
                        }
                        if (this.minZ < otherMaxZ) {
                            if (guardThird() == 0) {
                                while (flagAValue() != 0) {
                                }
                            }
                            if (this.maxZ > otherMinZ) {
                                if (guardFirst() == 0) {
                                    while (flagAValue() != 0) {
                                    }
                                }
                                result = true;
                                break check;
                            }
                        }
                    }
                }
            }
            // Reached when any axis test fails; the false result may return at once without the
            // trailing guard loop.
            result = false;
            if (guardSecond() != 0) {
                return result;
            }
        }
        while (guardFirst() != 0) {
        }
        return result;
    }

    /**
     * Passes other's stored bounds, which are already ordered, to the coordinate form; a null
     * other throws NullPointerException.
     */
    public boolean intersectsBox(BoundingBox other) {
        return intersects(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
    }

    /**
     * Finds where the segment from start to end enters the box. For each axis it tests the face
     * the segment moves toward and keeps the smallest accepted fraction of the direction vector.
     * It returns start moved by that fraction, or null when the nearest fraction is not below
     * hitLimit().
     */
    public Vec3 calculateOffset(Vec3 start, Vec3 end) {
        Vec3 direction = end.subtract(start);
        double nearest = initialHitFraction();
        // Axes run from 0 through lastAxis() inclusive, and each index goes straight to
        // Vec3.component and minCoord/maxCoord.
        for (int axis = 0; axis <= lastAxis(); axis++) {
            double delta = direction.component(axis);
            // Skips an axis whose direction component lies inside the band from
            // negativeTolerance() to tolerance(), so the division below never uses a delta inside
            // that band.
            if (!(delta <= tolerance()) || !(delta >= negativeTolerance())) {
                // The other two axes of the face come from modular arithmetic on loaded values,
                // and the crossing point is checked against the box on those axes.
                int secondAxis = (axis + 1) % axisModulus();
                int thirdAxis = (axis + flagCValue()) % axisCount();
                // A delta above thresholdThird() tests the min face; otherwise the max face is
                // tested. With start x 0, delta 4 and the min face at x 2, fraction is (2 - 0) / 4
                // = 0.5, halfway along the segment.
                double fraction = ((delta > thresholdThird() ? minCoord(axis) : maxCoord(axis)) - start.component(axis)) / delta;
                // Evaluates the line at that fraction on another axis: with start y 1, direction y
                // 2 and fraction 0.5, second is 1 + 0.5 * 2 = 2.
                double second = start.component(secondAxis) + fraction * direction.component(secondAxis);
                double third = start.component(thirdAxis) + fraction * direction.component(thirdAxis);
                // Keeps a candidate only if its fraction is above thresholdThird() and below the
                // current nearest, and the crossing point falls inside the face rectangle widened
                // by the tolerances on each side. A later axis can replace it only with a nearer
                // hit.
                if (thresholdThird() < fraction && fraction < nearest && minCoord(secondAxis) - tolerance() < second
                        && (second < maxCoord(secondAxis) + secondAxisTolerance()
                        && (minCoord(thirdAxis) - tolerance() < third && third < maxCoord(thirdAxis) + thirdAxisTolerance()))) {
                    nearest = fraction;
                }
            }
        }
        Vec3 hit;
        if (nearest < hitLimit()) {
            if (guardSecond() == 0) {
                while (guardFirst() != 0) {
                }
            }
            // Scales nearest back onto each direction component; fraction 0.5 on direction (4,2,0)
            // from start (0,1,0) yields (2,2,0).
            hit = start.offset(nearest * direction.x(), nearest * direction.y(), nearest * direction.z());
        } else {
            // Null means no face crossing was accepted, so callers must check for it.
            hit = null;
            if (guardThird() != 0) {
                return hit;
            }
        }
        while (guardThird() != 0) {
        }
        return hit;
    }

    /**
     * These run during class initialization, so a linkage failure in their loaders surfaces while
     * the class is being initialized rather than at first use.
     */
    public static final int flagA = flagAValue();
    public static final int flagB = flagBValue();
    public static final int flagC = flagCValue();

    // Each loader resolves its value once through the bootstrap method and caches it in its cell.
    private static int flagAValue() {
        // Slot 0 is checked first. On a miss the value is resolved and offered to the slot, and
        // keep returns whichever cell won, so concurrent callers all see the same result.
        ConstantCell linked = ConstantCell.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(0,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -9024340173531412596L,
                        -1451926763), null);
            } catch (LinkageError error) {
                // The failure is cached as well, so every later call rethrows the same error
                // instead of retrying the link.
                linked = ConstantCell.keep(0, null, error);
            }
        }
        // The cast unboxes the stored Integer; get throws the cached LinkageError first if linking
        // failed.
        return (int) linked.get();
    }

    /**
     * Looks up the static method a on ConstantBootstrap with the signature from bootstrapType and
     * caches it in slot 1. Every loader passes this handle to ConstantCell.constant, so a failure
     * here also fails all of them.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantCell linked = ConstantCell.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted by failure into the matching LinkageError
                // subtype, so they fit the cell's error field and the callers' LinkageError
                // handlers.
                linked = ConstantCell.keep(1, null, ConstantCell.failure(error));
            } catch (LinkageError error) {
                linked = ConstantCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The signature is (Lookup, String, Class, long, int) returning Object, which matches the five
     * arguments each loader passes after the handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int flagBValue() {
        // Follows the pattern of flagAValue with slot 2 and its own name and arguments.
        ConstantCell linked = ConstantCell.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(2,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2848753506053446243L,
                        81479261), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int flagCValue() {
        // Follows the same pattern with slot 3; calculateOffset also calls this loader directly to
        // derive its third axis.
        ConstantCell linked = ConstantCell.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(3,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 4755908003030138409L,
                        -548874248), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int guardFirst() {
        // Guard loaders use slots 4, 5 and 6, and the guard loops in the geometry methods read
        // them on every iteration.
        ConstantCell linked = ConstantCell.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(4,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2232086612471380529L,
                        -404321429), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int guardSecond() {
        ConstantCell linked = ConstantCell.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(5,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -2999552297017552551L,
                        -1835562043), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int guardThird() {
        ConstantCell linked = ConstantCell.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(6,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 5768894202346604431L,
                        -28859242), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double thresholdFirst() {
        // Double-valued loaders request double.class, so constant hands back a boxed Double and
        // the final cast unboxes it.
        ConstantCell linked = ConstantCell.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(7,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -8704257966316797971L,
                        1338370309), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(7, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double thresholdSecond() {
        ConstantCell linked = ConstantCell.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(8,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -1868585323921747736L,
                        1282427157), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(8, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double thresholdThird() {
        ConstantCell linked = ConstantCell.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(9,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 4245643446607288175L,
                        1751527987), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(9, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double initialHitFraction() {
        // Slot 10 provides the starting value of nearest in calculateOffset, before any axis is
        // tested.
        ConstantCell linked = ConstantCell.cells.get(10);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(10,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -3480674890635633245L,
                        1141576687), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(10, null, error);
            }
        }
        return (double) linked.get();
    }

    private static int lastAxis() {
        // Slot 11 sets the inclusive upper bound of the axis loop in calculateOffset.
        ConstantCell linked = ConstantCell.cells.get(11);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(11,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 6252149930359772302L,
                        1340437078), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double tolerance() {
        ConstantCell linked = ConstantCell.cells.get(12);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(12,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -6780224437175319938L,
                        -58868849), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(12, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double negativeTolerance() {
        ConstantCell linked = ConstantCell.cells.get(13);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(13,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 7244332677968023115L,
                        -229497389), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(13, null, error);
            }
        }
        return (double) linked.get();
    }

    private static int axisModulus() {
        // Slots 14 and 15 supply the two moduli used to derive the second and third axes.
        ConstantCell linked = ConstantCell.cells.get(14);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(14,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -3018119274849764706L,
                        -880515331), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int axisCount() {
        ConstantCell linked = ConstantCell.cells.get(15);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(15,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 9002328991013891500L,
                        -1067382249), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double secondAxisTolerance() {
        // Slots 16 and 17 widen the upper face bound on the second and third axes respectively.
        ConstantCell linked = ConstantCell.cells.get(16);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(16,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 6808031659990305854L,
                        1050734179), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(16, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double thirdAxisTolerance() {
        ConstantCell linked = ConstantCell.cells.get(17);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(17,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -375862108288106308L,
                        1051136597), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(17, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double hitLimit() {
        // Slot 18 is the last of the 19 slots, so the indices 0 through 18 fill the array exactly.
        ConstantCell linked = ConstantCell.cells.get(18);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(18,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -1755967672194002401L,
                        -2013462253), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(18, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Holds one resolved value or the LinkageError raised while resolving it. Each slot is written
     * at most once, because keep only replaces null.
     */
    private static final class ConstantCell {
        static final AtomicReferenceArray<ConstantCell> cells = new AtomicReferenceArray<>(19);
        final Object value;
        final LinkageError error;

        ConstantCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes a new cell only if the slot is still empty. A thread that loses the
         * compareAndSet race drops its own cell and receives the winner's, so a value resolved
         * twice is still returned consistently.
         */
        static ConstantCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantCell(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed slot never yields a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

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
         * Rejects a bootstrap handle with fewer than two parameters or a first parameter other
         * than Lookup, then invokes it with all arguments. The Object result goes through an
         * identity handle for the class in arguments[2], which casts or unboxes it to the
         * requested type.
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
         * Maps a reflective failure onto a LinkageError. A cause that is already a LinkageError is
         * returned as is; otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException become their Error counterparts, and anything else becomes
         * IncompatibleClassChangeError.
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
            // Chains the underlying cause when there is one, and otherwise the reflective
            // exception itself, so the lookup failure's stack trace is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
