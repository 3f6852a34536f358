/*
 * Builds one matcher out of several octree nodes that share a fallback. matches gives a point to
 * the first node, in list order, that contains it, and asks the fallback about that node's
 * transform of the point. matchesBox clips the query box to each overlapping node's tree box and
 * has evaluateLeaf decide each piece from the node's sensors and from the fallback on the node's
 * clipped bounds. The result is TRUE only when exactly one piece survives and that piece is the
 * whole query. The constant$ helpers keep their ints in Linkage$ cells built on the bootstrap
 * handle in cell 1.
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
 * A region made of several octree nodes, each mapping its points into the space of a shared {@link #fallback}
 * matcher.
 */
record CompositeRegion(List nodes, Matcher fallback) implements Matcher {
    /**
     * The point is matched by the first node containing it, then decided by the {@link #fallback} on the transformed
     * point. A point in no node does not match.
     *
     * @param continuousPoint the point to match
     * @return whether the point belongs to the region
     */
    @Override
    public boolean matches(final Vec3 continuousPoint) {
        // List order decides: once a node contains the point, its answer is final and later nodes
        // are not asked, even one that would accept the point. Each element is cast to OctreeNode
        // as it is reached, so a foreign entry throws ClassCastException there. An empty list
        // gives false.
        for (final var component : (List<OctreeNode>) this.nodes) if (component.contains(continuousPoint)) {
            // The fallback sees the transformed point, not the original one.
            return this.fallback.matches(component.transform(continuousPoint));
        }
        return false;
    }

    /**
     * Classifies a box: {@code FALSE} when no overlapping node can match it, {@code TRUE} when exactly one node
     * matches it completely and covers the whole box, otherwise {@code null} (undecided).
     *
     * @param subprice the box to classify
     * @return the classification, or {@code null} when undecided
     */
    @Override
    public Boolean matchesBox(final BoundingBox2 subprice) {
        // outcome is the verdict of the single surviving node, declared tells whether one has been
        // found, and exactFit tells whether its piece equals the whole query.
        Boolean outcome = null;
        boolean declared = false;
        boolean exactFit = false;
        final double exactMinX = subprice.minX(), exactMaxX = subprice.maxX();
        final double exactMinY = subprice.minY(), exactMaxY = subprice.maxY();
        final double exactMinZ = subprice.minZ(), exactMaxZ = subprice.maxZ();
        for (final var component : (List<OctreeNode>) this.nodes) {
            // applyStep(1) runs on each visited node's tree before its shape is read, including
            // nodes that turn out not to overlap.
            component.tree().applyStep(1);
            final var nodeBox = component.tree().shape();
            // Only nodes whose box overlaps the queried box take part.
            if (!(exactMaxX < nodeBox.minX()) && !(nodeBox.maxX() < exactMinX)
                    && (!(exactMaxY < nodeBox.minY()) && !(nodeBox.maxY() < exactMinY))
                    && (!(exactMaxZ < nodeBox.minZ()) && !(nodeBox.maxZ() < exactMinZ))) {
                // The strict < tests above make boxes that merely touch count as overlapping. A
                // query with maxX 2 and a node with minX 2 give a piece of zero width on x, and
                // that piece is still evaluated. The piece is the per-axis intersection, given in
                // the constructor's minX, maxX, minY, maxY, minZ, maxZ order.
                final var voidBox = new BoundingBox2(Math.max(exactMinX, nodeBox.minX()), Math.min(exactMaxX, nodeBox.maxX()),
                        Math.max(exactMinY, nodeBox.minY()), Math.min(exactMaxY, nodeBox.maxY()),
                        Math.max(exactMinZ, nodeBox.minZ()), Math.min(exactMaxZ, nodeBox.maxZ()));
                final var verdict = evaluateLeaf(component, voidBox, this.fallback);
                // A FALSE piece is skipped without counting. A second piece that is TRUE or null
                // makes the method return null at once, so the remaining nodes are neither stepped
                // nor evaluated.
                if (Boolean.FALSE.equals(verdict)) continue;
                // A second node that cannot be ruled out leaves the box undecided.
                if (declared) return null;
                declared = true;
                outcome = verdict;
                // exactFit holds only when the query lies inside this node's box on every axis.
                // Example: query x [0, 1] with node x [-1, 2] gives x [0, 1], a fit. Node x [0.5,
                // 2] gives x [0.5, 1], not a fit, so even a TRUE piece ends as null below, since
                // the rest of the query lies outside the node.
                exactFit = voidBox.equals(subprice);
            }
        }
        // No surviving piece, which includes an empty node list, means no part of the query can
        // match.
        if (!declared) {
            if (constant$0() == 0) {
                while (true) {
                    if (constant$1() == 0) {
                        break;
                    }
                }
            }
            return Boolean.FALSE;
        }
        // TRUE needs both a TRUE verdict and an exact fit. A null verdict, or TRUE on only part of
        // the box, falls through to null.
        if (Boolean.TRUE.equals(outcome)) {
            if (constant$0() == 0) {
                while (true) {
                    if (constant$2() == 0) {
                        break;
                    }
                }
            }
            if (exactFit) {
                if (constant$3() == 0) {
                    while (true) {
                        if (constant$3() == 0) {
                            break;
                        }
                    }
                }
                return Boolean.TRUE;
            }
        }
        return null;
    }

    /**
     * Classifies the part of a box inside one node: {@code FALSE} when a sensor of the node or the fallback rejects it,
     * {@code TRUE} when all sensors and the fallback accept it, otherwise {@code null}.
     *
     * @param node     the node being probed
     * @param region   the part of the box inside the node
     * @param fallback the matcher deciding the mapped box
     * @return the classification, or {@code null} when undecided
     */
    static Boolean evaluateLeaf(final OctreeNode node, final BoundingBox2 region, final Matcher fallback) {
        // Stays true only while every sensor answers TRUE; a tree with no sensors leaves it true.
        boolean allDecided = true;
        for (final Constraint constraint : (List<Constraint>) node.tree().sensors()) {
            // applyStep(1) runs once per sensor, just before that sensor is asked.
            node.tree().applyStep(1);
            final Boolean allowed = constraint.allowsBox(region);
            // The first FALSE ends the scan: later sensors are not asked and the fallback is not
            // consulted.
            if (Boolean.FALSE.equals(allowed)) {
                return Boolean.FALSE;
            }
            if (allowed == null) {
                allDecided = false;
            }
        }
        // The node's clipAxis turns the piece's range on each axis into the bounds handed to the
        // fallback in place of the piece's own coordinates. The third call takes its axis index
        // from constant$4.
        final var xAxis = node.clipAxis(0, region.minX(), region.maxX());
        final var yAxis = node.clipAxis(1, region.minY(), region.maxY());
        final var zAxis = node.clipAxis(constant$4(), region.minZ(), region.maxZ());
        final Boolean color = fallback.matchesBox(new BoundingBox2(xAxis.lowerBound(), xAxis.upperBound(),
                yAxis.lowerBound(), yAxis.upperBound(), zAxis.lowerBound(), zAxis.upperBound()));
        // The fallback's FALSE rejects the piece even when every sensor accepted it.
        if (Boolean.FALSE.equals(color)) {
            if (constant$0() == 0) {
                while (true) {
                    if (constant$1() == 0) {
                        break;
                    }
                }
            }
            return Boolean.FALSE;
        }
        Boolean result;
        decide: {
            // TRUE needs all sensors decided and a non-null fallback answer, which here can only
            // be TRUE. One undecided sensor or an undecided fallback gives null, even though the
            // fallback is still asked.
            if (allDecided) {
                if (constant$2() == 0) {
                    while (true) {
                        if (constant$0() == 0) {
                            break;
                        }
                    }
                }
                if (color != null) {
                    if (constant$1() == 0) {
                        while (true) {
                            if (constant$2() == 0) {
                                break;
                            }
                        }
                    }
                    result = Boolean.TRUE;
                    break decide;
                }
            }
            // result is null on this path whichever exit is taken.
            result = null;
            if (constant$3() != 0) {
                return result;
            }
        }
        while (true) {
            if (constant$1() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Keeps this int in cell 0: the first call invokes the bootstrap with its name, class and two
     * numbers and stores either the result or the LinkageError it threw.
     */
    private static int constant$0() {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", int.class, -3362380537077101338L,
                        -969652072), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Resolves static method a of ConstantBootstrap once into cell 1; a reflective failure is
     * stored as the LinkageError built by failure.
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
     * Mirrors the five arguments each helper passes to Linkage$.constant after the handle.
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
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", int.class, -8672569671175901339L,
                        -368737665), null);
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
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", int.class, -7328145415239444371L,
                        -1427660526), null);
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
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", int.class, -5835378955703300937L,
                        893972507), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant$4() {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", int.class, -2749946296822406005L,
                        -1551993926), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static final class Linkage$ {
        /**
         * Six slots: 0 and 2 to 5 hold the ints of the constant$ helpers, and 1 holds the
         * bootstrap handle they share.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null keeps the first result, and the read that follows returns the
         * winner, even when another thread stored it.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every read, so a failed link never yields a value.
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
         * Checks that the bootstrap takes a Lookup first and at least two parameters, calls it,
         * and converts the result to the class in arguments[2] through an identity handle. Errors
         * pass through unchanged; any other throwable becomes a BootstrapMethodError.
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
         * Uses a LinkageError cause as it is. Otherwise picks the error matching the reflective
         * exception, falling back to IncompatibleClassChangeError, and sets its cause to the
         * original cause, or to the exception itself when there is none.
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
