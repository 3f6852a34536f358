/*
 * Moves a point or an interval by one of two offset vectors, start or end, depending on whether
 * the point's x and z fall inside an area bounded by linked double constants. overlaps performs
 * that test. apply picks the whole offset vector from the test's result. applyAt shifts a single
 * axis of an interval: index 1 adds a y offset chosen through overlaps. The other indices use the
 * point's other horizontal coordinate and the interval's bounds to return the start-shifted
 * interval, the end-shifted one, or a span covering both. When end is null, only start offsets
 * reach a result. Constants and the bootstrap handle are linked lazily and cached, with any
 * linking error, in an eleven-slot atomic array.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record SweptBox(Vec3 start, Vec3 end) implements Transform {
    /**
     * This constant is linked from cell 0 while the class is being initialized. A LinkageError
     * from that link is therefore thrown during initialization of SweptBox, not on a later method
     * call.
     */
    public static final double EPSILON = dynamicConstant0();

    @Override
    public Vec3 apply(Vec3 vec) {
        Vec3 delta;
        // guard loops spin unless the linked constant is zero
        if (overlaps(vec.x(), vec.z())) {
            if (dynamicConstant1() == 0) {
                while (true) {
                    if (dynamicConstant2() == 0) {
                        break;
                    }
                }
            }
            // end cannot be null here, because overlaps returns true only after checking end !=
            // null.
            delta = end;
        } else {
            delta = start;
        }
        // With start (0, 1, 0) and a point outside the area, (5, 5, 5) becomes (5, 6, 5). start
        // must be non-null on that path, or start.x() throws.
        return vec.offset(delta.x(), delta.y(), delta.z());
    }

    /**
     * Returns true only when end is non-null, |x| is strictly below dynamicConstant4 and |z| is
     * strictly below dynamicConstant5. A value equal to either bound gives false, and so does a
     * null end.
     */
    public boolean overlaps(double x, double z) {
        boolean overlapping;
        decided: {
            if (end != null) {
                if (dynamicConstant3() == 0) {
                    while (true) {
                        if (dynamicConstant3() == 0) {
                            break;
                        }
                    }
                }
                if (Math.abs(x) < dynamicConstant4() && Math.abs(z) < dynamicConstant5()) {
                    if (dynamicConstant2() == 0) {
                        while (true) {
                            if (dynamicConstant2() == 0) {
                                break;
                            }
                        }
                    }
                    overlapping = true;
                    // Breaking out of decided skips the early return below, so a true result
                    // always goes through the trailing guard loop. A false result may return early
                    // when dynamicConstant1 is non-zero; the flag returned is the same either way.
                    break decided;
                }
            }
            overlapping = false;
            if (dynamicConstant1() != 0) {
                return overlapping;
            }
        }
        while (true) {
            if (dynamicConstant6() == 0) {
                break;
            }
        }
        return overlapping;
    }

    @Override
    public Interval3 applyAt(int index, Interval3 box, Vec3 point) {
        if (index == 1) {
            // The choice between end and start depends on the point's x and z, not on the value
            // being mapped. Every value in the box therefore gains the same y offset.
            return box.map(value -> {
                Vec3 target;
                if (overlaps(point.x(), point.z())) {
                    if (dynamicConstant6() == 0) {
                        while (true) {
                            if (dynamicConstant1() == 0) {
                                break;
                            }
                        }
                    }
                    target = end;
                } else {
                    target = start;
                }
                return value + target.y();
            });
        }
        double coordinate;
        // For index 0 the distance test below uses the point's z, and for every other index it
        // uses the point's x.
        if (index == 0) {
            if (dynamicConstant2() == 0) {
                while (true) {
                    if (dynamicConstant1() == 0) {
                        break;
                    }
                }
            }
            coordinate = point.z();
        } else {
            coordinate = point.x();
        }
        double endShift;
        if (end == null) {
            if (dynamicConstant2() == 0) {
                while (true) {
                    if (dynamicConstant3() == 0) {
                        break;
                    }
                }
            }
            endShift = dynamicConstant7();
        } else {
            // Index 0 takes the x offset. Any other index reaching this point takes the z offset,
            // here and for start below.
            endShift = index == 0 ? end.x() : end.z();
        }
        final double endOffset = endShift;
        double startShift;
        // The labeled block lets a non-zero index skip the trailing guard loop when
        // dynamicConstant3 is non-zero. startShift is already assigned before either exit.
        startChosen: {
            if (index == 0) {
                startShift = start.x();
            } else {
                startShift = start.z();
                if (dynamicConstant3() != 0) {
                    break startChosen;
                }
            }
            while (true) {
                if (dynamicConstant2() == 0) {
                    break;
                }
            }
        }
        final double startOffset = startShift;
        // fromStart is the result when end is null, when |coordinate| is not strictly below
        // dynamicConstant8, or when the bounds are separated.
        Interval3 fromStart = box.map(value -> value + startOffset);
        if (end != null) {
            if (dynamicConstant3() == 0) {
                while (true) {
                    if (dynamicConstant2() == 0) {
                        break;
                    }
                }
            }
            if (Math.abs(coordinate) < dynamicConstant8()) {
                boolean contained;
                // contained needs the unshifted lower bound strictly above dynamicConstant9 and
                // the unshifted upper bound strictly below dynamicConstant5.
                if (box.lowerBound() > dynamicConstant9()) {
                    if (dynamicConstant1() == 0) {
                        while (true) {
                            if (dynamicConstant6() == 0) {
                                break;
                            }
                        }
                    }
                    contained = box.upperBound() < dynamicConstant5();
                } else {
                    contained = false;
                }
                boolean separated;
                // separated is true when the lower bound is at or above dynamicConstant4, or the
                // upper bound is at or below dynamicConstant9. The labeled blocks send the false
                // case past the assignment of true and let the guard loop be skipped. Bounds are
                // read from the box before any shift.
                separatedChecked: {
                    guardSkipped: {
                        if (!(box.lowerBound() >= dynamicConstant4())) {
                            if (!(box.upperBound() <= dynamicConstant9())) {
                                separated = false;
                                break separatedChecked;
                            }
                            if (dynamicConstant1() != 0) {
                                break guardSkipped;
                            }
                        }
                        while (true) {
                            if (dynamicConstant3() == 0) {
                                break;
                            }
                        }
                    }
                    separated = true;
                }
                // Separation is tested first, so a box that is both separated and contained takes
                // the start shift.
                if (separated) {
                    return fromStart;
                }
                Interval3 fromEnd = box.map(value -> value + endOffset);
                if (contained) {
                    return fromEnd;
                }
                // If map shifts both bounds, a box [0, 1] with start shift 2 and end shift 5 gives
                // fromStart [2, 3] and fromEnd [5, 6]. The span returned is then [2, 6].
                return Interval3.bounded(Math.min(fromEnd.lowerBound(), fromStart.lowerBound()),
                        Math.max(fromEnd.upperBound(), fromStart.upperBound()));
            }
        }
        return fromStart;
    }

    /**
     * Each dynamicConstant method reads its own slot and links it only while the slot is null. It
     * passes the bootstrap a name, the result type and two numeric arguments.
     */
    private static double dynamicConstant0() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -2808245448990243187L,
                        -828472069), null);
            } catch (LinkageError error) {
                // Caching the error makes every later read of this slot rethrow it, including the
                // EPSILON initializer's.
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        // The cast unboxes the Double produced by converting the bootstrap result to double.class.
        return (double) linked.get();
    }

    /**
     * Slot 1 holds the handle to ConstantDecoder.a, shared by every constant in this class.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure maps the reflective exception to a LinkageError so it can be cached like
                // any other link failure.
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This type must match ConstantDecoder.a for findStatic to locate it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int dynamicConstant1() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 7798142567271832478L,
                        1877920802), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int dynamicConstant2() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -311192689976297720L,
                        -255253024), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int dynamicConstant3() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -2506399337624762482L,
                        1666045974), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * dynamicConstant4 and dynamicConstant5 bound |x| and |z| in overlaps. applyAt also uses them
     * as interval limits.
     */
    private static double dynamicConstant4() {
        ConstantLinkage linked = ConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(5,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 3322109375077682885L,
                        168794825), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(5, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double dynamicConstant5() {
        ConstantLinkage linked = ConstantLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(6,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -5134411929237899279L,
                        1698929083), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(6, null, error);
            }
        }
        return (double) linked.get();
    }

    private static int dynamicConstant6() {
        ConstantLinkage linked = ConstantLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(7,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -3684413475318851241L,
                        -433820140), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double dynamicConstant7() {
        ConstantLinkage linked = ConstantLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(8,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -7029676672498987372L,
                        818638132), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(8, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double dynamicConstant8() {
        ConstantLinkage linked = ConstantLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(9,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 7492314210309408278L,
                        -990901755), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(9, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double dynamicConstant9() {
        ConstantLinkage linked = ConstantLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(10,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 6766449410315841363L,
                        553828308), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(10, null, error);
            }
        }
        return (double) linked.get();
    }

    // Caches each lazily linked value, or the error its linking raised, in one cell.
    private static final class ConstantLinkage {
        /**
         * There are eleven slots: 0 and 2 to 10 hold constants, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            // The first entry stored wins a race. Each caller returns whatever the slot holds
            // afterwards, so all callers agree on one value or one error.
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is double.class or int.class here. The identity handle of that type
                // converts the bootstrap result and fails when the result cannot be converted.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                // BootstrapMethodError is a LinkageError, so wrapping non-Error throwables lets
                // the callers' catch blocks cache them.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned unchanged. Otherwise a specific
            // error is chosen by exception kind, and the cause is attached.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
