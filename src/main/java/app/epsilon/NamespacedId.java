/*
 * Splits a string into a namespace and a path at the first separator character, and hashes the
 * pair with a multiplier. The separator, the namespace used when no separator is present, and the
 * multiplier are not literals. Each one comes from a bootstrap method on ConstantDecoder and is
 * linked on first use through the nested Linkage table. Each table cell holds either a value or a
 * LinkageError and is filled once. Every later call reuses that cell, so a link failure is thrown
 * again on every call that needs it.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record NamespacedId(String namespace, String path) {
    /**
     * Expects non-null input. Only the first separator splits, so later ones stay in the path: in
     * a ten-character string whose first separator is at index 3, the namespace is characters 0 to
     * 2 and the path is characters 4 to 9. A leading separator gives an empty namespace and a
     * trailing one gives an empty path.
     */
    static NamespacedId parse(String s) {
        // indexOf(int) reads the linked int as a character code.
        int indexOf = s.indexOf(separator());
        return indexOf < 0
                ? new NamespacedId(defaultNamespace(), s)
                : new NamespacedId(s.substring(0, indexOf), s.substring(indexOf + 1));
    }

    /**
     * Uses the same two components that the record's generated equals compares, so equal ids hash
     * alike; both components must be non-null, since hashCode is called on each.
     */
    @Override
    public int hashCode() {
        return hashMultiplier() * namespace.hashCode() + path.hashCode();
    }

    /**
     * Cell 0. The first call links the constant; any LinkageError from linking is stored here,
     * including one kept in the bootstrap cell, so later calls throw it again rather than
     * retrying.
     */
    private static int separator() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -5680676730299737171L,
                        -309750912), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // The stored value is a boxed Integer, which this cast unboxes.
        return (int) linked.get();
    }

    /**
     * Cell 1 holds the handle for ConstantDecoder.a with the long-keyed signature; separator and
     * hashMultiplier share it.
     */
    private static MethodHandle constantBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", constantBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError, so they
                // can be stored and rethrown through get like any other link failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The parameters are Lookup, name, requested type, a long and an int, and the result is
     * Object; constant only checks that there are at least two parameters and that the first is a
     * Lookup.
     */
    private static MethodType constantBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2 holds the namespace that parse uses when the input has no separator; it is linked
     * through the String-keyed bootstrap, not the long-keyed one.
     */
    private static String defaultNamespace() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                        -329411923), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 3 is a separate handle because its fourth parameter is a String rather than a long,
     * which changes the method type that is looked up.
     */
    private static MethodHandle stringBootstrap() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(3, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 4 holds the factor applied to the namespace hash before the path hash is added.
     */
    private static int hashMultiplier() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -1101114378396162180L,
                        2071595280), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /** Lazily linked bootstrap handles and constants, one cell each; a linkage failure is kept and rethrown. */
    private static final class Linkage {
        /**
         * One slot per constant or handle, indices 0 to 4 as used by the accessors above; an
         * accessor that uses a new index needs the array to grow.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer store a result. Callers that lose the race get
         * the stored entry back, so all threads see one value or one error per cell.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on each call and never cleared, so a failed cell stays
         * failed.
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
         * Checks the bootstrap's shape, then calls it with lookup, name, requested type and the
         * extra arguments. Passing the result through identity of arguments[2], such as int.class,
         * converts it to the requested type, so a result of another type fails here. Errors pass
         * through unchanged, and any other throwable is wrapped in BootstrapMethodError, so the
         * accessors' LinkageError catch covers every failure.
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
         * Returns the cause as is when it is already a LinkageError. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException become their
         * Error forms and anything else becomes IncompatibleClassChangeError, with the cause
         * attached, or the exception itself if it has none.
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
