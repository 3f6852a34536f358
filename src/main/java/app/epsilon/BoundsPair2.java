/*
 * Holds a source and a target, each as a Vec3 position and Dimensions shape, plus a start index, a
 * count and an optional Path2 fallback, and decides through canInteract whether the pair can
 * interact. canInteract reads several int constants from the private sentinel methods. Each
 * sentinel is produced once by calling the static bootstrap ConstantBootstrap.a, whose handle is
 * itself resolved lazily into its own cell. The Linkage class stores every resolved value, or the
 * LinkageError raised while resolving it, in a shared AtomicReferenceArray, so every later call
 * returns or rethrows the same outcome.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * fallback may be null; when it is, canInteract decides from count alone.
 */
public record BoundsPair2(int fromX, int count, Vec3 fromPos, Dimensions fromShape, Vec3 toPos, Dimensions toShape, Path2 fallback) {
    /**
     * Leaves fallback null, so canInteract on such a pair answers count > 0.
     */
    public BoundsPair2(int fromX, int count, Vec3 fromPos, Dimensions fromShape, Vec3 toPos, Dimensions toShape) {
        this(fromX, count, fromPos, fromShape, toPos, toShape, null);
    }

    /**
     * A non-null fallback decides the result through fallback.hasSegments() and count is ignored;
     * otherwise the result is true only for a positive count. For example, fallback null with
     * count 3 gives true, and count 0 or -2 gives false. The sentinel loops around these branches
     * never change the value returned.
     */
    public boolean canInteract() {
        boolean result;
        if (fallback != null) {
            // The inner loop exits as soon as sentinelA reads zero again.
            if (sentinelA() == 0) {
                while (true) {
                    if (sentinelA() == 0) {
                        break;
                    }
                }
            }
            result = fallback.hasSegments();
        } else if (count > 0) {
            // This wait is entered on sentinelC but exits only when sentinelB reads zero.
            if (sentinelC() == 0) {
                while (true) {
                    if (sentinelB() == 0) {
                        break;
                    }
                }
            }
            result = true;
        } else {
            result = false;
            // Returns false early when sentinelD is nonzero, skipping the final sentinelB loop;
            // the value is false either way.
            if (sentinelD() != 0) {
                return result;
            }
        }
        // Every path that did not return early passes this loop, which returns control only once
        // sentinelB reads zero.
        while (true) {
            if (sentinelB() == 0) {
                break;
            }
        }
        return result;
    }

    /// Int constant resolved once through the bootstrap and cached in its cell.
    private static int sentinelA() {
        // A null cell means the constant has not been resolved yet; once a cell is filled it is
        // never replaced.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Passes the lookup, the name "a", the requested type int and the extra long and
                // int arguments to the bootstrap; constant returns the result already converted to
                // int.
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 7454900509440140461L,
                        256870802), null);
            } catch (LinkageError error) {
                // The error is stored rather than rethrown here, so this call and every later one
                // throw it from get without retrying the bootstrap.
                linked = Linkage.keep(0, null, error);
            }
        }
        // get rethrows a cached error; otherwise the boxed Integer is unboxed.
        return (int) linked.get();
    }

    /**
     * Finds the static method a on ConstantBootstrap with bootstrapType and caches the handle in
     * cell 1, which every sentinel method shares.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflection failures are turned into the matching LinkageError by failure so that
                // they can be cached and rethrown like any other linkage error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The five parameter types line up with the five arguments the sentinel methods pass: Lookup,
     * name, type, a long and an int.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same scheme as sentinelA, using cell 2 and the name "c".
     */
    private static int sentinelC() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -305897135601998207L,
                        -322296313), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Uses cell 3 and the name "b".
     */
    private static int sentinelB() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -2411437109056043176L,
                        -581083148), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Uses cell 4 and the name "d".
     */
    private static int sentinelD() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -4910676882133910209L,
                        1316706704), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /// Caches each resolved value, or the error raised while resolving it, per cell.
    private static final class Linkage {
        /**
         * Slots: 0 sentinelA, 1 bootstrap handle, 2 sentinelC, 3 sentinelB, 4 sentinelD; a new
         * cell needs a larger length.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a cell; a thread that loses a race gets
         * the winner's entry back, so all callers share one outcome.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * At most one of value and error is set by the callers here; a stored error takes
         * precedence.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2].
         * Non-call-site results and type mismatches throw, and checked throwables are wrapped in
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
         * Rejects a bootstrap whose first parameter is not Lookup or that has fewer than two
         * parameters. It then passes the result through an identity handle of the requested type
         * in arguments[2], which checks or converts it to that type. Errors pass through
         * unchanged; any other throwable becomes a BootstrapMethodError.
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
         * Returns the cause directly if it is already a LinkageError. Otherwise
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. The new error's cause is the exception's cause, or the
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

        /**
         * The unchecked cast lets any Throwable escape without a throws clause; the declared
         * return type allows a caller to write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
