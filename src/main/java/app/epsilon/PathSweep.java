/*
 * Searches for a point inside an entity's bounding box that passes every constraint in a list.
 * Each candidate is tried clamped into the box, then a point built per axis from the box's min and
 * max, then the box corners; null is returned when none passes. checkPoint tests one point against
 * the constraints in order and counts each test on an optional StepCounter. Axis indices, the
 * corner count, corner bit masks, divisors and branch guards are values resolved lazily through a
 * bootstrap handle on ConstantDecoder. They are cached per slot in ConstantLinkage's shared atomic
 * array, where a linkage failure is also stored and rethrown on later reads.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class PathSweep {

    private PathSweep() {}

    /**
     * The order matters: the first passing point is returned, so a candidate beats the fallback
     * and the fallback beats any corner. An empty candidate list goes straight to the fallback.
     * With an empty constraint list, the first clamped candidate is returned.
     */
    static Vec3 findFreeBox(BoundingBox2 entityBB, List<Constraint> constraints,
                               List<Vec3> candidates, StepCounter counters) {
        for (Vec3 candidate : candidates) {
            // Clamping per axis means a candidate outside the box is moved to the box face. For
            // example, with x bounds 0 to 4, a candidate x of 5 becomes 4 and -1 becomes 0.
            Vec3 clamped = new Vec3(
                    clamp(entityBB, 0, candidate.x()),
                    clamp(entityBB, 1, candidate.y()),
                    clamp(entityBB, intConstant0(), candidate.z()));
            if (checkPoint(clamped, constraints, counters)) {
                return clamped;
            }
        }

        // Reached only when no clamped candidate passed; each axis value comes from
        // clampedAverage, so it stays within the box.
        Vec3 fallback = new Vec3(
                clampedAverage(entityBB, 0),
                clampedAverage(entityBB, 1),
                clampedAverage(entityBB, intConstant1()));
        if (checkPoint(fallback, constraints, counters)) {
            if (intConstant2() == 0) {
                // spins until the decoded guard reads zero
                while (intConstant3() != 0) {
                }
            }
            return fallback;
        }

        // The loop bound is a resolved constant, re-read on every iteration from its cached cell.
        for (int i = 0; i < intConstant4(); i++) {
            // Each bit of i picks min or max on one axis. For example, i = 0 gives the all-min
            // corner, and i = 1 sets the X bit, giving max x. The Y and Z masks are resolved
            // constants.
            Vec3 corner = new Vec3(
                    (i & /* X bit */ 1) == 0 ? entityBB.min(0) : entityBB.max(0),
                    (i & /* Y bit */ intConstant5()) == 0 ? entityBB.min(1) : entityBB.max(1),
                    (i & /* Z bit */ intConstant6()) == 0 ? entityBB.min(intConstant0()) : entityBB.max(intConstant1())
            );
            if (checkPoint(corner, constraints, counters)) {
                return corner;
            }
        }
        // Null means no candidate, fallback or corner satisfied all constraints; callers must
        // handle it.
        return null;
    }

    /**
     * Stops at the first failing constraint. With three constraints where the second fails, addAz
     * is called twice and the third is never tested. A null counters skips counting.
     */
    private static boolean checkPoint(Vec3 point, List<Constraint> constraints,
                                       StepCounter counters) {
        for (Constraint constraint : constraints) {
            if (counters != null) {
                counters.addAz(1);
            }
            if (!constraint.test(point)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Divides min and max by two separately resolved constants and adds them. A non-finite sum is
     * replaced by another resolved constant, and the result is always clamped into the axis
     * bounds.
     */
    private static double clampedAverage(BoundingBox2 bb, int axis) {
        double avg = bb.min(axis) / doubleConstant7() + bb.max(axis) / doubleConstant8();
        double value;
        // Math.max and Math.min carry NaN through, so clamp alone would not turn a NaN sum into a
        // bounded value; non-finite sums are replaced before clamping.
        if (Double.isFinite(avg)) {
            if (intConstant9() == 0) {
                while (intConstant10() != 0) {
                }
            }
            value = avg;
        } else {
            value = doubleConstant11();
            if (intConstant9() != 0) {
                return clamp(bb, axis, value);
            }
        }
        while (intConstant3() != 0) {
        }
        return clamp(bb, axis, value);
    }

    /**
     * Clamps value to [min, max] of the given axis. If min exceeds max, the result is max, because
     * Math.min is applied last.
     */
    private static double clamp(BoundingBox2 bb, int axis, double value) {
        return Math.min(Math.max(value, bb.min(axis)), bb.max(axis));
    }

    /**
     * Cell 0. The first call resolves through the bootstrap handle and caches the result or its
     * LinkageError; later calls reuse it.
     */
    private static int intConstant0() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Arguments are the lookup, a name, the result type and two numbers, matching
                // bootstrapType. Name and numbers are passed through opaquely.
                linked = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 7773905022798918216L, -661636693), null);
            } catch (LinkageError error) {
                // All failures from constant arrive as LinkageError, since BootstrapMethodError
                // extends it. They are cached so later reads rethrow rather than retry.
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 1 holds the shared handle to the static method ConstantDecoder.a, found with this
     * class's lookup.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Checked reflective exceptions are mapped to the matching LinkageError before
                // caching.
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, Class, long, int) returning Object; findStatic needs an exact match with
     * ConstantDecoder.a.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType
                .methodType(
                        java.lang.Object.class,
                        new Class[] {
                                MethodHandles.Lookup.class, java.lang.String.class, java.lang.Class.class, long.class, int.class
                        });
    }

    /**
     * Cell 2; supplies the third axis index for the fallback point and the max side of corners.
     */
    private static int intConstant1() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -8480542584872944767L, -1476678171), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 3; guards only the wait before returning the fallback.
     */
    private static int intConstant2() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -4453188010373651123L, -1936493742), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 4; read by the guard loops in findFreeBox and clampedAverage.
     */
    private static int intConstant3() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 3033300066784495029L, -1523309113), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 5; the corner loop's bound.
     */
    private static int intConstant4() {
        ConstantLinkage linked = ConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(5, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -6724230782639514376L, 165205972), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 6; the mask tested for the Y coordinate of each corner.
     */
    private static int intConstant5() {
        ConstantLinkage linked = ConstantLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(6, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -8648052087241292095L, -1171716753), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 7; the mask tested for the Z coordinate of each corner.
     */
    private static int intConstant6() {
        ConstantLinkage linked = ConstantLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(7, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 6568128887691566297L, -456769644), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 8; resolved as double.class, so identity converts the result to a double. It divides
     * the min bound in clampedAverage.
     */
    private static double doubleConstant7() {
        ConstantLinkage linked = ConstantLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(8, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -2026380664153801956L, -781068041), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(8, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 9; the divisor applied to the max bound in clampedAverage.
     */
    private static double doubleConstant8() {
        ConstantLinkage linked = ConstantLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(9, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -1040427359664406162L, 524480374), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(9, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 10; chooses between the finite and non-finite exits of clampedAverage.
     */
    private static int intConstant9() {
        ConstantLinkage linked = ConstantLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(10, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -8319018546129707980L, -849178976), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int intConstant10() {
        ConstantLinkage linked = ConstantLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(11, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -6910143206019729387L, 1231095525), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 12; the replacement value used when the averaged sum is not finite, still clamped
     * afterwards.
     */
    private static double doubleConstant11() {
        ConstantLinkage linked = ConstantLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(12, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 1448424755595498930L, 822544064), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(12, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * One immutable result per cell: a value or the error raised resolving it, never retried.
     */
    private static final class ConstantLinkage {

        /**
         * Thirteen cells, one per lookup above (indices 0 to 12); a new constant needs a larger
         * array.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells =
                new AtomicReferenceArray<>(13);

        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first entry stored. Concurrent resolvers of the same cell all
         * return that entry, so every reader sees one result.
         */
        static ConstantLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new ConstantLinkage(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * A LinkageError already wrapped as the cause is returned directly. Otherwise the most
         * specific matching subtype wins, falling back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError error) {
                return error;
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite site)) {
                    throw new ClassCastException();
                }
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * args[2] is the requested class, int.class or double.class here, so the converted result
         * has that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                // A result not convertible to the requested primitive, such as a null or an
                // Integer for double.class, fails here and is wrapped as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

    }
}
