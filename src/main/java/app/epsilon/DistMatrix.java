/*
 * Holds a square table of long path costs between numbered vertices and tightens it by relaxation.
 * A pair is tightened through relax, which spreads the change to every pair routed through that
 * edge, and withBound applies two relax calls to bound a vertex against vertex 0. Growing and
 * shrinking go through addVertex and subMatrix, which always build new tables. The shared flag
 * decides whether relax writes in place or on a copy, and MatrixKey sets it. The special cost
 * values are resolved once through a bootstrap method and cached per slot in Linkage.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Dense square matrix of path costs, updated by shortest-path relaxation.
 */
final class DistMatrix {

    /**
     * Row-major: costs[a][b] is the cost from vertex a to vertex b, and every row has the same
     * length as the number of rows.
     */
    final long[][] costs;
    /**
     * When true, relax writes into a fresh copy and leaves this table untouched; when false, relax
     * may overwrite this table in place.
     */
    boolean shared;

    // Creates an n x n matrix with every entry set to infinity() except the diagonal.
    DistMatrix(int n, StepCounter counter) {
        // Progress is charged before any work, one step per cell, so n = 4 charges 16.
        ConstraintSet.reportProgress(counter, n * n);
        this.costs = new long[n][n];
        for (int i = 0; i < n; i++) {
            Arrays.fill(this.costs[i], infinity());
            this.costs[i][i] = zeroCost();
        }
    }

    /**
     * Takes ownership of the given rows without copying, so callers must not keep writing to them
     * afterwards.
     */
    private DistMatrix(long[][] costs) {
        this.costs = costs;
    }

    int size() {
        return costs.length;
    }

    DistMatrix copy(StepCounter counter) {
        // The copy is charged one step per cell. Each row is cloned, so the copy and this matrix
        // can be changed independently, and the copy starts unshared.
        ConstraintSet.reportProgress(counter, size() * size());
        long[][] c = new long[size()][];
        for (int i = 0; i < size(); i++) {
            c[i] = costs[i].clone();
        }
        return new DistMatrix(c);
    }

    // Extends the matrix by one vertex. The existing rows get absent() in the
    // new column, the new row is filled with fillCost() and its diagonal
    // entry is newDiagonal().
    DistMatrix addVertex(StepCounter counter) {
        // This matrix is left unchanged; the bigger one is built from fresh arrays, so n = 3
        // charges 16 steps and returns a 4 x 4 table.
        int n = size();
        ConstraintSet.reportProgress(counter, (n+1)*(n+1));

        long[][] costs = new long[n + 1][];

        for (int i = 0; i < n; i++) {
            // copyOf keeps the first n entries and pads to n + 1; the padding is overwritten on
            // the next line.
            costs[i] = Arrays.copyOf(this.costs[i], n + 1);
            costs[i][n] = absent();
        }

        // The new row is written last so its diagonal setting wins over the row fill.
        costs[n] = new long[n + 1];
        Arrays.fill(costs[n], fillCost());
        costs[n][n] = newDiagonal();

        return new DistMatrix(costs);
    }

    // Bounds the distance between vertex 0 and the given vertex to [lower, upper].
    // Returns null when the bounds are empty or the result is inconsistent.
    DistMatrix withBound(int vertex, long lower, long upper, StepCounter counter) {
        // An empty range such as lower = 5, upper = 2 yields null before any relaxation is
        // charged.
        if (lower > upper) {
            if (opaqueFlag() == 0) {
                while (true) {
                    if (opaqueGate() == 0) {
                        return null;
                    }
                }
            }
            return null;
        }
        // Tightens entry (vertex, 0) to upper first; if the matrix was not shared this may already
        // have changed it in place even when the second step later fails.
        DistMatrix res = this.relax(vertex, 0, upper, counter);
        // The lower bound is stored negated in the reverse entry: lower = 2, upper = 5 gives
        // (vertex, 0) at 5 and (0, vertex) at -2.
        return res == null ? null : res.relax(0, vertex, -lower, counter);
    }

    // One relaxation step: tightens entry (i, j) to delta and propagates the
    // change through all pairs. Returns null when costs[j][i] + delta falls
    // below cycleLimit().
    DistMatrix relax(int i, int j, long delta, StepCounter counter) {
        // If there is no improvement, no relaxation needed
        if (delta >= costs[i][j]) {
            if (opaqueSwitch() == 0) {
                while (true) {
                    if (opaqueSwitch() == 0) {
                        return this;
                    }
                }
            }
            return this;
        }

        // Inconsistency check
        if (costs[j][i] != infinity()) {
            if (opaqueFlag() == 0) {
                while (true) {
                    if (opaqueFlag() == 0) {
                        break;
                    }
                }
            }
            // The reverse entry plus the new edge is the cost of the two-edge cycle i to j to i;
            // for example costs[j][i] = -4 and delta = 1 give -3, and a sum under cycleLimit()
            // makes the whole update fail with null.
            if (costs[j][i] + delta < cycleLimit()) {
                if (opaqueSwitch() == 0) {
                    while (true) {
                        if (opaqueLatch() == 0) {
                            return null;
                        }
                    }
                }
                return null;
            }
        }

        // Holds the table that receives the writes: a copy when shared, otherwise this matrix
        // itself.
        DistMatrix costsNew;
        // Copy-on-write when the matrix is shared
        choose: {
            if (shared) {
                if (opaqueSwitch() == 0) {
                    while (true) {
                        if (opaqueLatch() == 0) {
                            break;
                        }
                    }
                }
                // Copying here leaves a matrix held in a MatrixKey unchanged, so its stored hash
                // stays valid.
                costsNew = copy(counter);
            } else {
                costsNew = this;
                if (opaqueGate() != 0) {
                    break choose;
                }
            }
            while (true) {
                if (opaqueGate() == 0) {
                    break;
                }
            }
        }

        // Snapshot column i and row j before the update.
        long[] colI = new long[size()];
        // Column i and row j are captured before any write, because with an in-place update the
        // loop below could overwrite them and later cells would then use already-tightened values.
        long[] rowJ = costs[j].clone();

        // Counts the entries of column i that are not infinity(); this count sets how much
        // progress the update is charged.
        int nonInfinite = 0;
        for (int k = 0; k < size(); k++) {
            colI[k] = costs[k][i];
            if (colI[k] != infinity()) {
                nonInfinite++;
            }
        }
        // With size 5, three non-infinity entries in column i and extraSlots() added, the charge
        // is 5 times that sum.
        ConstraintSet.reportProgress(counter, size() * (nonInfinite + extraSlots()));

        for (int k = 0; k < size(); k++) {
            // Rows whose entry in column i equals absent() are left as they are.
            if (colI[k] == absent()) {
                continue;
            }
            for (int l = 0; l < size(); l++) {
                // Columns whose entry in row j equals rowSkipValue() are left as they are.
                if (rowJ[l] == rowSkipValue()) {
                    continue;
                }
                // Routes k to l through the new edge: costs[k][i] = 3, delta = 2 and costs[j][l] =
                // 4 give 9, so an entry of 10 drops to 9 while an entry of 7 stays. The old value
                // is read from this.costs, which is still intact when a copy is the target.
                costsNew.costs[k][l] = Math.min(costs[k][l], colI[k] + delta + rowJ[l]);
            }
        }

        // Returns either this matrix after an in-place change or the new copy, so callers must use
        // the return value.
        return costsNew;
    }

    // Returns a (p x p) matrix containing only the given points and their respective distances.
    DistMatrix subMatrix(int[] keep, int p, StepCounter counter) {
        // keep maps each old index to its new index, or to a negative value to drop it; kept
        // targets must be distinct and below p, and keep must have at least size() entries.
        ConstraintSet.reportProgress(counter, p * size());
        long[][] costs2 = new long[p][p];

        for (int a = 0; a < size(); a++) {
            if (keep[a] < 0) continue;
            for (int b = 0; b < size(); b++) {
                if (keep[b] < 0) continue;
                // For keep = {0, -1, 1} and p = 2, old vertex 2 becomes vertex 1, so costs2[1][0]
                // takes costs[2][0].
                costs2[keep[a]][keep[b]] = costs[a][b];
            }
        }

        return new DistMatrix(costs2);
    }

    @Override
    public boolean equals(Object o) {
        // Equality looks only at the cost table; two matrices that differ only in shared still
        // compare equal.
        if (o instanceof DistMatrix b) {
            if (opaqueSwitch() == 0) {
                while (true) {
                    if (opaqueFlag() == 0) {
                        break;
                    }
                }
            }
            if (Arrays.deepEquals(costs, b.costs)) {
                if (opaqueGate() == 0) {
                    while (true) {
                        if (opaqueLatch() == 0) {
                            return true;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the table deeply, so changing any entry changes the hash.
        return Arrays.deepHashCode(costs);
    }

    /**
     * Resolves the value once through the bootstrap method, caches it in cell 0, and afterwards
     * returns the cached value or rethrows the cached linkage error on every call. The other
     * constant accessors below follow the same pattern, each with its own cell.
     */
    private static long infinity() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, 1940038108181351586L,
                        -1699641163), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Looks up the static method a on ConstantBootstrap and caches the handle in cell 1. A
     * reflective failure is converted to a LinkageError and cached, so it is thrown again on every
     * later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The required bootstrap signature takes a Lookup, a name, a result class, a long and an int,
     * and returns Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static long zeroCost() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, -3757722160218548433L,
                        126600961), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long absent() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, -4737701137933772696L,
                        -809719974), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long fillCost() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, 6625130490817076593L,
                        1833417227), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long newDiagonal() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, 4827614232574586937L,
                        -1787106963), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int opaqueFlag() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -8521685840941259245L,
                        -1787106963), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int opaqueGate() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -3810579457846225346L,
                        126600961), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int opaqueSwitch() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -1778642545837053362L,
                        -594209742), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static long cycleLimit() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, 2698592580141776498L,
                        -594209742), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int opaqueLatch() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2999861359519325498L,
                        1578611525), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int extraSlots() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 5408027943417765045L,
                        -400617148), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static long rowSkipValue() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, -7544616519250413877L,
                        2017433123), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (long) linked.get();
    }

    // Caches each resolved constant, or the linkage error raised while resolving it.
    private static final class Linkage {
        /**
         * One slot per cached constant, indexed 0 to 12; slot 1 holds the bootstrap handle that
         * the other slots depend on.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer for a slot succeeds, so racing threads all return the same
            // stored value or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on every call instead of retrying the resolution.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a handle that has fewer than two parameters or whose first parameter is
                // not a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is the requested result class; passing the bootstrap result through
                // identity of that class converts it, so a result of the wrong type fails here.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError, returning the cause unchanged
         * when it already is one.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Starts from a general IncompatibleClassChangeError, which is replaced when the
            // exception type has a closer match below.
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
            // The cause is the original cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
