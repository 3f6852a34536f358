/*
 * Finds where a predicate changes within a range of doubles. It converts both endpoints to long
 * keys with SortableBits, runs SortableBits.binarySearchFirst over a trimmed key range, and turns
 * the chosen key back into a double. Each numeric value the method uses comes from a private
 * accessor: gap widths, a sentinel result, its replacement and the loop-exit values. On first use,
 * each accessor resolves its value through a bootstrap handle to ConstantDecoder.a. It then caches
 * the value, or the linkage error, in its own cell of the Linkage array, and later calls reuse
 * that cell.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.DoublePredicate;

public final class BoundarySearch {

    private BoundarySearch() {
    }

    /**
     * Returns the double for the hi key when the key range is no wider than searchGap(). Otherwise
     * it searches keys from lo + searchGap() to hi - upperGap(). Suppose lo were 100, hi 105 and
     * searchGap() 1: since 105 > 101, the search covers 101 up to 105 - upperGap(). The predicate
     * is never called on the narrow path.
     */
    public static double findBoundary(
            DoublePredicate predicate, double loEps, double hiEps) {
        long lo = SortableBits.toSortableBits(loEps);
        long hi = SortableBits.toSortableBits(hiEps);

        long boundarySb;
        // Both branches assign boundarySb before they leave this block; break found skips the
        // trailing loop but not that assignment.
        found: {
            // The sum is plain long arithmetic, so it wraps when lo lies within searchGap() of
            // Long.MAX_VALUE.
            if (hi <= lo + searchGap()) {
                if (searchGapP2() == 0) {
                    // This loop ends on its first pass only when loopGuard() is zero; the value is
                    // cached after first use, so every pass reads the same number.
                    while (true) {
                        if (loopGuard() == 0) {
                            break;
                        }
                    }
                }
                // A range too narrow to search takes hi itself as the boundary.
                boundarySb = hi;
            } else {
                // The search works on keys, while the caller's predicate expects doubles, so the
                // lambda converts each probed key back before testing it.
                boundarySb = SortableBits.binarySearchFirst(
                        lo + searchGap(), hi - upperGap(),
                        eps -> predicate.test(SortableBits.fromSortableBits(eps)));
                if (searchBoundaryP1() != 0) {
                    break found;
                }
            }
            while (true) {
                if (exitGuard() == 0) {
                    break;
                }
            }
        }

        // The result is decoded from whichever key the labeled block chose, so the code from here
        // on treats both paths alike.
        double result = SortableBits.fromSortableBits(boundarySb);
        // Double == is used here, so a NaN result never matches the sentinel, and 0.0 and -0.0
        // match each other.
        if (result == searchBoundaryP2()) {
            if (searchBoundaryP1() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }
            // A result equal to the sentinel is replaced by the value from cell 8 before it is
            // returned.
            result = searchBoundaryP3();
        } else {
            if (searchBoundaryP1() != 0) {
                // This path returns without running the trailing loop below.
                return result;
            }
        }
        while (true) {
            if (loopGuard() == 0) {
                break;
            }
        }

        return result;
    }

    /**
     * Reads cell 0; the first caller resolves it through Linkage.constant. A failure is stored in
     * the cell as well, so every later call rethrows that same error instead of trying again.
     */
    private static long searchGap() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, -8197918000685868349L,
                        1594356558), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Every accessor reads cell 1 first, so one lookup of ConstantDecoder.a serves them all. A
     * ReflectiveOperationException is turned into a LinkageError by failure so it can be cached
     * like any other linkage failure.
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
     * Matches the five arguments each accessor passes: the caller's lookup, a one-letter name, the
     * result class, a long and an int.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int searchGapP2() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 3016290180028995268L,
                        1489330898), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * The busy loops in findBoundary use this cell-3 value as their exit test.
     */
    private static int loopGuard() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -6933160091446663918L,
                        -1371189727), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static long upperGap() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, 2548001366759013680L,
                        -640953729), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int searchBoundaryP1() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 1200178997711721236L,
                        1883389996), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int exitGuard() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -5017238716858929782L,
                        1655087607), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Returns the value that findBoundary compares each result against; cell 7.
     */
    private static double searchBoundaryP2() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -8346600346504340075L,
                        431388681), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double searchBoundaryP3() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -8789425579740700426L,
                        -50657358), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (double) linked.get();
    }

    // Lazily resolved constants, cached once per cell together with any linkage failure
    private static final class Linkage {
        /**
         * One cell per accessor, indices 0 through 8; a new accessor needs a larger array and an
         * unused index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, then the cell is reread. When two threads
         * resolve at once, the first store wins and every caller gets that one Linkage.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same cached error instance on every call rather than building a new one.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires the bootstrap result to be a CallSite whose target type equals the third
         * argument. Errors pass through unchanged, and any other throwable is wrapped in a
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
         * Rejects a handle with fewer than two parameters or without a Lookup first. It passes the
         * bootstrap result through identity for the requested class, so a result that cannot
         * convert to, for example, long throws ClassCastException, which arrives wrapped in
         * BootstrapMethodError.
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
         * An existing LinkageError cause is returned as it is. Otherwise the later instanceof
         * tests override the default IncompatibleClassChangeError, and the new error keeps the
         * original cause when there is one, or else the exception itself.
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
         * The unchecked cast lets a checked throwable leave a method that does not declare it,
         * because callers infer T as an unchecked type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
