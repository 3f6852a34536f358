/*
 * Ties one tree's box and sensors to an evaluator that yields per-axis bounds and positions.
 * contains accepts a point inside the tree box whose sensors all allow it, and transform maps a
 * point through the tree's body. clipAxis returns one axis's bounds for a column, reusing the
 * stored axes entry when the column is the tree box itself and asking the evaluator otherwise.
 * axisOperator wraps one axis of the evaluator as a function of position. The constant$ helpers
 * keep their ints in Linkage$ cells built on the bootstrap handle in cell 1.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.DoubleUnaryOperator;

/**
 * One node of an octree: the tree it belongs to, the per-axis evaluator, the stored bounds of each axis and their
 * coefficients.
 */
record OctreeNode(SpriteState tree, Mapper evaluator, Interval3[] axes, double[][] coefficients) {
    /**
     * The evaluator of one axis as a function of the position.
     *
     * @param axis the axis
     * @return the function evaluator
     */
    DoubleUnaryOperator axisOperator(final int axis) {
        // The lambda calls the evaluator afresh on each apply, so nothing is computed when
        // axisOperator runs; it reads position(axis) from the result for the same axis it passed
        // in.
        return position -> evaluator.evaluate(axis, position).position(axis);
    }

    /**
     * The bounds of one axis for the column {@code [lower, upper]}. The stored bounds are returned when they form a
     * fixed degenerate interval, or when the column is exactly the tree box on that axis; otherwise the evaluator
     * computes them.
     *
     * @param method the axis
     * @param lower  the lower bound of the column
     * @param upper  the upper bound of the column
     * @return the bounds of the axis
     */
    Interval3 clipAxis(final int method, final double lower, final double upper) {
        // The tree box is read with no applyStep first, unlike in contains. method indexes both
        // axes and the box, so it must be valid for axes or an ArrayIndexOutOfBoundsException
        // follows.
        final var current = tree.shape();
        final var defining = this.axes[method];
        unchanged: {
            compare: {
                // A stored interval whose two bounds have identical bits is a single point. When
                // it is also exact, it is returned without looking at the column; a point that is
                // not exact falls through to the comparisons below.
                if (TransformChain.sameBits(defining.lowerBound(), defining.upperBound())) {
                    if (constant$0() == 0) {
                        while (true) {
                            if (constant$1() == 0) {
                                break;
                            }
                        }
                    }
                    if (defining.exact()) {
                        break unchanged;
                    }
                    if (constant$2() != 0) {
                        break compare;
                    }
                }
                while (true) {
                    if (constant$3() == 0) {
                        break;
                    }
                }
            }
            // Bounds are compared bit for bit, so -0.0 and +0.0 count as different.
            if (!TransformChain.sameBits(lower, current.min(method))) {
                // As soon as the lower bound differs from the tree minimum, the evaluator builds a
                // keyframe for the column and its position is returned; the upper bound is not
                // checked.
                return this.evaluator.createKeyframe(method, lower, upper).position();
            }
            if (constant$0() == 0) {
                while (true) {
                    if (constant$1() == 0) {
                        break;
                    }
                }
            }
            // Reached only when lower equals the tree minimum. Example: with tree x [0, 4], column
            // [0, 4] passes both checks and gets the stored interval, while column [0, 2] fails
            // here and is computed.
            if (!TransformChain.sameBits(upper, current.max(method))) {
                return this.evaluator.createKeyframe(method, lower, upper).position();
            }
            if (constant$2() != 0) {
                // Both bounds match the tree box, so the stored interval stands for this column.
                return defining;
            }
        }
        while (true) {
            if (constant$3() == 0) {
                break;
            }
        }
        return defining;
    }

    /**
     * Whether the node contains the point: the point must lie in the tree box and be allowed by every sensor of the
     * tree.
     *
     * @param point the tested point
     * @return whether the node contains it
     */
    boolean contains(final Vec3 point) {
        // applyStep(1) runs before the box is read, and the sensor loop below adds one more call
        // per sensor asked.
        tree.applyStep(1);
        final var box = tree.shape();
        // Each face uses a negated strict <, so boundary points are inside: with minX 0 and maxX
        // 4, x of 0 and 4 pass while -0.1 fails. A NaN coordinate makes each comparison false and
        // so passes these tests.
        if (!(point.x() < box.minX())) {
            if (constant$0() == 0) {
                while (true) {
                    if (constant$0() == 0) {
                        break;
                    }
                }
            }
            if (!(box.maxX() < point.x())) {
                if (constant$1() == 0) {
                    while (true) {
                        if (constant$0() == 0) {
                            break;
                        }
                    }
                }
                if (!(point.y() < box.minY())) {
                    if (constant$1() == 0) {
                        while (true) {
                            if (constant$2() == 0) {
                                break;
                            }
                        }
                    }
                    if (!(box.maxY() < point.y())) {
                        if (constant$3() == 0) {
                            while (true) {
                                if (constant$2() == 0) {
                                    break;
                                }
                            }
                        }
                        if (!(point.z() < box.minZ())) {
                            if (constant$3() == 0) {
                                while (true) {
                                    if (constant$2() == 0) {
                                        break;
                                    }
                                }
                            }
                            if (!(box.maxZ() < point.z())) {
                                // Only a point inside the box reaches the sensors. The first
                                // sensor that refuses it ends the check, and a tree with no
                                // sensors accepts every point in its box.
                                for (final Constraint constraint : (List<Constraint>) tree.sensors()) {
                                    tree.applyStep(1);
                                    if (!constraint.allows(point)) {
                                        return false;
                                    }
                                }
                                return true;
                            }
                            if (constant$3() != 0) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        while (true) {
            if (constant$1() == 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Maps the point through the pose of the tree's body.
     *
     * @param point the point to project
     * @return the projected point
     */
    Vec3 transform(final Vec3 point) {
        // Uses the tree's body as it is at the call, with no applyStep first.
        return tree.getBody().map(point);
    }

    /**
     * Keeps this int in cell 0: the first call invokes the bootstrap with its name, class and two
     * numbers, then stores the result or the LinkageError it threw.
     */
    private static int constant$0() {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", int.class, 7537692854404464228L,
                        1020298783), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Resolves static method a of ConstantBootstrap once into cell 1. A reflective failure is
     * stored as the LinkageError built by failure, so each helper that needs the handle rethrows
     * it.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Mirrors the five arguments each helper passes after the handle.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constant$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", int.class, 9137852861153985446L,
                        522447522), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant$2() {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", int.class, 3978328996033750922L,
                        1348074822), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant$3() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", int.class, -2768317076307862627L,
                        -587569764), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static final class Linkage$ {
        /**
         * Five slots: 0 and 2 to 4 hold the ints of constant$0 to constant$3, and 1 holds the
         * shared bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null keeps the first result, and the read after it returns the
            // winner, even one stored by another thread.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every read instead of a value.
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
         * Rejects a bootstrap that lacks a leading Lookup or takes fewer than two parameters.
         * Otherwise it calls the bootstrap and converts the result to the class in arguments[2].
         * Errors pass through unchanged; other throwables are wrapped in BootstrapMethodError.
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
         * A LinkageError cause is returned as it is. Otherwise the error matches the exception
         * type, defaulting to IncompatibleClassChangeError, and takes the original cause, or the
         * exception itself when there is none.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
