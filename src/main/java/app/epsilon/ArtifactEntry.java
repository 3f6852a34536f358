/*
 * Defines one line of an artifact listing (its URI, digest algorithm, hash and size) and parses
 * multi-line text into such entries. Each line is split with a separator and a limit, and the URI
 * is read from a field position. All three values are resolved on first use through method handles
 * to ConstantBootstrap and cached per cell in the nested ConstantLinkage. Cell 1 holds the string
 * bootstrap and cell 3 the numeric one; cells 0, 2 and 4 hold the resolved constants.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record ArtifactEntry(URI uri, DigestAlgorithm algorithm, String hash, long size) {
    /**
     * Returns a raw mutable list in line order; empty input gives an empty list. Every entry gets
     * DigestAlgorithm.LISTED whatever the text holds. The hash is always field 0 and the size
     * field 1, while the URI field comes from uriIndex.
     */
    public static List parse(String s) {
        List list = new ArrayList<>();
        for (String line : s.lines().toList()) {
            // split treats the separator as a regular expression. Per String.split, a positive
            // limit caps the number of pieces, zero drops trailing empty strings and a negative
            // limit keeps them.
            String[] parts = line.split(separator(), splitLimit());
            // Arguments are evaluated left to right, so the URI is built first. Too few fields
            // throw ArrayIndexOutOfBoundsException, a malformed URI throws
            // IllegalArgumentException and a non-numeric size throws NumberFormatException. Any of
            // these aborts the whole parse, and no partial list is returned; a blank line fails
            // the same way.
            list.add(new ArtifactEntry(URI.create(parts[uriIndex()]), DigestAlgorithm.LISTED, parts[0], Long.parseLong(parts[1])));
        }
        return list;
    }

    private static String separator() {
        // Later calls, including one per parsed line, read this cached cell instead of invoking
        // the bootstrap again.
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, ";", 410060541), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle stringBootstrap() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                // The lookup needs the exact (Lookup, String, Class, String, int) signature
                // returning String. The numeric bootstrap in cell 3 is found under the same name
                // with a different type.
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static int splitLimit() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -7148797323390970924L,
                        -2020131561), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle numberBootstrap() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", numberBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinkage.keep(3, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType numberBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        // The Object return leaves the actual type to the requested class passed at each call,
        // which is int.class in this file.
        return MethodType.methodType(Object.class, parameters);
    }

    private static int uriIndex() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -504386214681026953L,
                        -1567827602), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    // Caches each resolved constant, or the linkage error it failed with, per cell
    private static final class ConstantLinkage {
        /**
         * Slots 0 to 4, one per accessor. This nested class is private to ArtifactEntry, so its
         * cells are separate from same-named caches elsewhere.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            // If another thread stored first, its entry is returned and this one is discarded, so
            // callers agree on one value or one error.
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is rethrown on each call, so a constant that failed once makes
                // every later parse fail the same way.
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
                // Requires a lookup as the first parameter; arguments[0] here is this class's own
                // lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Example: for splitLimit the requested type is int.class, so the bootstrap's
                // result is unboxed through identity(int) and reboxed by invoke. A result that is
                // not an Integer ends up as a BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError that is already the cause is returned unchanged, so its original type
            // is kept.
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
            // Chains the underlying cause when there is one; otherwise it chains the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
