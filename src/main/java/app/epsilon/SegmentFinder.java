/*
 * Collects the cuts that bound one Cut. The cut's first point is taken as the vertex. The entries
 * of active below index signBit are then scanned downward for the nearest earlier entry of the
 * same dimension: a Branch when the cut is a CUTTER, otherwise a Batch3 that is not closed. If
 * such an entry is found, cuts along the vector from the vertex to that entry's point are added
 * through the ConstraintSolver: one pair for every found partner, plus a second pair for CUTTER
 * cuts whose dimension is not 1. Offsets, list capacity and loop-exit values come from lazily
 * cached accessors resolved through ConstantDecoder.a, each in its own Linkage cell.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class SegmentFinder {

    /**
     * Resolved during class initialization. If resolution fails, the LinkageError escapes the
     * static initializer, and later uses of the class fail with NoClassDefFoundError.
     */
    private static final double ratio = ratioValue();

    private SegmentFinder() {
    }

    /**
     * signBit is an exclusive upper index into active: a value of 0 or less finds nothing and
     * returns an empty list, and a value above active.size() makes active.get throw. The empty
     * result comes from List.of(), so callers cannot add to it, while a found partner yields a
     * mutable ArrayList.
     */
    static List collectSegments(
            ConstraintSolver bounds,
            Cut cut,
            List active,
            int signBit) {
        // getFirst throws NoSuchElementException when the cut has no points, and the cast fails if
        // the first point is not a Vector.
        Vector vertex = (Vector) cut.points()
                .getFirst();
        // The vertex's index is the dimension that each candidate in active must match.
        int dimension = vertex.index();
        boolean cutterFlag;
        // Both branches set cutterFlag before any break, so the scan below always sees a definite
        // value.
        flag: {
            if (cut.type() == CutType.CUTTER) {
                if (loopGuard() == 0) {
                    // Exits on the first pass only when the cached value is zero; the cell never
                    // changes after its first store.
                    while (true) {
                        if (loopGuard() == 0) {
                            break;
                        }
                    }
                }
                cutterFlag = true;
            } else {
                cutterFlag = false;
                if (jumpGuard() != 0) {
                    break flag;
                }
            }
            while (true) {
                if (loopGuard() == 0) {
                    break;
                }
            }
        }

        // Search backwards from signBit for the last matching entry of the same dimension
        Vector cutterPoint = null;
        if (cutterFlag) {
            if (jumpGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }
            // The scan runs downward, so the nearest match wins. With signBit 5, the indices
            // checked are 4, 3, 2, 1 and 0. If both 3 and 1 hold a Branch of this dimension, the
            // point at 3 is used.
            for (int i = signBit - 1; i >= 0; i--) {
                Object inter = active.get(i);
                if (inter instanceof Branch sc
                        && sc.dimension() == dimension) {
                    cutterPoint = sc.point();
                    break;
                }
            }
        } else {
            // A Batch3 must also be open. A closed entry of the right dimension is skipped, and
            // the scan goes on to lower indices.
            for (int i = signBit - 1; i >= 0; i--) {
                Object inter = active.get(i);
                if (inter instanceof Batch3 wr
                        && wr.dimension() == dimension
                        && !wr.isClosed()) {
                    cutterPoint = wr.point();
                    break;
                }
            }
        }

        // Without a partner, bounds is never touched and no cut is added.
        if (cutterPoint == null) {
            if (exitGuard() == 0) {
                while (true) {
                    if (spinGuard() == 0) {
                        break;
                    }
                }
            }
            return List.of();
        }

        // The vector is computed once and shared by every addCut call below, with cutterPoint
        // first and vertex second.
        Vector scfVec = Vector.difference(cutterPoint, vertex);

        // The capacity only sizes the backing array; the list still grows if addCut adds more than
        // that.
        List segments = new ArrayList<>(segmentCapacity());

        // Each pair uses the same vector with a different offset. The boolean is true for the
        // first call of a pair and false for the second, and the second pair below follows the
        // same pattern.
        bounds.addCut(segments, scfVec, firstOffset(), true);
        bounds.addCut(segments, scfVec, secondOffset(), false);

        if (cutterFlag) {
            if (loopGuard() == 0) {
                while (true) {
                    if (exitGuard() == 0) {
                        break;
                    }
                }
            }
            // A CUTTER cut of dimension 1 gets only the first pair of cuts, so its list comes from
            // two calls instead of four.
            if (dimension != 1) {
                if (spinGuard() == 0) {
                    while (true) {
                        if (jumpGuard() == 0) {
                            break;
                        }
                    }
                }
                bounds.addCut(segments, scfVec, thirdOffset(), true);
                bounds.addCut(segments, scfVec, fourthOffset(), false);
            }
        }

        return segments;
    }

    /**
     * Cell 0, read only when the class is initialized, through ratio.
     */
    private static double ratioValue() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -6614276566830142212L,
                        467968797), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 1 holds the one bootstrap handle that cells 0 and 2 through 10 all use. Reflective
     * failures are turned into LinkageErrors by failure so they can be cached like other failures.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The parameter list must match what every accessor passes to Linkage.constant: the lookup, a
     * name, the result class, a long and an int.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2; the busy loops in collectSegments use it most often as their exit test.
     */
    private static int loopGuard() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2939170216134677496L,
                        1522742241), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int jumpGuard() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -182424889975272286L,
                        -919304445), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int exitGuard() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 4017088504537083640L,
                        1830589597), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int spinGuard() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -8079860471487664711L,
                        1929808481), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 6; its value is passed as the initial capacity of the ArrayList, so it must not be
     * negative or the constructor throws.
     */
    private static int segmentCapacity() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -3162627096267490207L,
                        2083976952), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cells 7 and 8 hold the offsets for the pair of cuts that every found partner receives.
     */
    private static double firstOffset() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 5813773864788615495L,
                        -1855793501), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double secondOffset() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 2914548993031798417L,
                        927784163), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cells 9 and 10 hold the offsets for the extra pair that only CUTTER cuts outside dimension 1
     * receive.
     */
    private static double thirdOffset() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 4184867813925690790L,
                        -1410346661), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double fourthOffset() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -3176237698954778844L,
                        732899323), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (double) linked.get();
    }

    // Lazily resolved constants, cached once per cell together with any linkage failure
    private static final class Linkage {
        /**
         * Eleven cells, one per accessor at indices 0 through 10; a new accessor needs both a
         * larger array and an unused index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored in a cell is kept; a thread that loses the race returns
         * the winner's entry and drops its own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on each call, so a cell never retries its resolution.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Errors escape unchanged, while checked throwables are wrapped in BootstrapMethodError.
         * The result must be a CallSite whose target type equals the third argument.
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
         * Checks the handle's shape before invoking it. The identity handle for the class in the
         * third argument converts the result, so a value of the wrong type surfaces as a
         * BootstrapMethodError wrapping ClassCastException.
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
         * Keeps an existing LinkageError cause as it is. Otherwise the last matching instanceof
         * test decides the error type, with IncompatibleClassChangeError as the default.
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

        /**
         * Throws its argument under the caller-inferred type T, so a checked exception can leave
         * without a throws clause; the declared return value is never produced.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
