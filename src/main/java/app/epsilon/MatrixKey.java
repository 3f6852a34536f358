/*
 * Wraps an int index and a DistMatrix as a hash key whose hash is computed once in the
 * constructor. Building a key marks the matrix shared, so later relax calls on it write to copies
 * and the stored hash stays correct. equals compares the hash, then the index, then the full
 * matrix contents. The hash multiplier and the values used in equals are resolved through a
 * bootstrap method and cached in Linkage, the same way as in DistMatrix.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

// Key wrapping a matrix and a mask with a precomputed hash. The matrix is
// marked shared, so later relaxations copy it instead of changing it.
final class MatrixKey {

    /**
     * Set from the constructor's mask argument and compared in equals alongside the matrix.
     */
    final int index;
    final DistMatrix matrix;
    /**
     * Fixed at construction; the matrix contents must not be changed directly afterwards, or equal
     * keys could end up with different hashes.
     */
    private final int digest;

    MatrixKey(int mask, DistMatrix matrix, StepCounter counter) {
        // Setting shared before the hash is taken makes relax copy this matrix instead of
        // overwriting the contents the hash was built from.
        matrix.shared = true;
        this.index = mask;
        this.matrix = matrix;
        // int arithmetic wraps on overflow, which is well defined, so any mask and matrix give a
        // usable hash.
        this.digest = hashMultiplier() * mask + matrix.hashCode();
        // Charged one step per cell, matching the deep hash just taken over the whole table.
        ConstraintSet.reportProgress(counter, matrix.size() * matrix.size());
    }

    @Override
    public boolean equals(Object o) {
        // The same instance always matches, without comparing the matrix.
        if (this == o) {
            if (opaqueFlag() == 0) {
                while (true) {
                    if (opaqueFlag() == 0) {
                        return true;
                    }
                }
            }
            return true;
        }
        boolean out;
        matched: {
            if (o instanceof MatrixKey b) {
                if (opaqueGate() == 0) {
                    while (true) {
                        if (opaqueGate() == 0) {
                            break;
                        }
                    }
                }
                // The stored hashes and indexes are compared first because they are cheap; the
                // deep matrix comparison runs only when both match.
                if (digest == b.digest && index == b.index) {
                    if (opaqueSwitch() == 0) {
                        while (true) {
                            if (opaqueSwitch() == 0) {
                                break;
                            }
                        }
                    }
                    // Compares the cost tables entry by entry through DistMatrix.equals, which
                    // ignores the shared flag.
                    if (matrix.equals(b.matrix)) {
                        if (opaqueLatch() == 0) {
                            while (true) {
                                if (opaqueLatch() == 0) {
                                    break;
                                }
                            }
                        }
                        out = true;
                        break matched;
                    }
                }
            }
            // Reached when o is not a MatrixKey, or when the hash, index or matrix differs.
            out = false;
            if (opaqueGate() != 0) {
                return out;
            }
        }
        while (true) {
            if (opaqueFlag() == 0) {
                break;
            }
        }
        return out;
    }

    @Override
    public int hashCode() {
        // Returns the hash stored at construction instead of recomputing it from the matrix.
        return digest;
    }

    /**
     * Resolves the multiplier once and caches it in cell 0; later calls return the cached value or
     * rethrow the cached linkage error. The other constant accessors in this class follow the same
     * pattern.
     */
    private static int hashMultiplier() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 3204460275009411157L,
                        -535045289), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Finds the static method a on ConstantBootstrap and caches it in cell 1, where a failure is
     * stored as a LinkageError and rethrown on every call.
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

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Resolved through the bootstrap method on first use and cached in cell 2.
     */
    private static int opaqueFlag() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 43570805696084350L,
                        1229511027), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int opaqueGate() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 8272075623135800977L,
                        354855540), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int opaqueSwitch() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 4240407089971270196L,
                        -1535594218), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int opaqueLatch() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 4870280824057690249L,
                        -2126856094), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    // Caches each resolved constant, or the linkage error raised while resolving it.
    private static final class Linkage {
        /**
         * One slot per cached constant, indexed 0 to 5; these slots are separate from those of
         * DistMatrix.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first resolution for a slot take effect, so every thread
         * reads back the same stored result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error on every call instead of trying to resolve the value again.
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
         * Checks that the handle takes a Lookup first and then converts the bootstrap result to
         * the class in arguments[2]. Errors pass through unchanged; any other throwable is wrapped
         * in BootstrapMethodError.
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
         * Gives each reflective exception type its matching LinkageError, keeping an existing
         * LinkageError cause as it is.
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
