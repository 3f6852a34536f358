/*
 * Builds a set of names for a collection of archive files. Each archive adds one name for its own
 * path, plus names for selected entries inside it, which are either read as text listings of
 * artifacts or hashed directly. The prefix and suffixes that pick entries come from accessors that
 * resolve a string once through a method handle to ConstantBootstrap. Each result, or its failure,
 * is cached in a per-index cell of the nested ConstantLinkage. The handle itself sits in cell 1
 * and is looked up before any string in cells 0, 2, 3 or 4 is resolved.
 */
package app.epsilon;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ArchiveScanner {
    /**
     * Resolved during class initialization, so a LinkageError thrown by rootPrefix makes
     * ArchiveScanner fail to initialize.
     */
    private static final String ROOT_PREFIX = rootPrefix();

    private ArchiveScanner() {}

    /**
     * Raw types: the collection must hold only Path objects, or the loop's cast throws
     * ClassCastException. An empty collection gives an empty set, and repeated names collapse into
     * one element. An IOException from opening or reading any archive aborts the whole scan.
     */
    static Set collectNames(Collection collection) throws IOException {
        Set set = new HashSet<>();
        for (Path path : (Collection<Path>) collection) {
            // Every archive adds this name even when it has no matching entries; the key comes
            // from its path, not its contents.
            set.add(ArtifactNames.name(DigestAlgorithm.LOCAL, ArtifactNames.pathKey(path)));
            try (ZipFile file = new ZipFile(path.toFile())) {
                // The entry list is built before any entry is read. entryPrefix is called for each
                // entry, but only the first call resolves it; later calls read the cached cell.
                for (ZipEntry entry : file.stream().filter(item -> item.getName().startsWith(entryPrefix())).toList()) {
                    try (InputStream inputStream = file.getInputStream(entry)) {
                        // An entry that matches neither suffix is opened and otherwise skipped.
                        // The listing suffix is tested first, so it wins when a name ends with
                        // both.
                        if (entry.getName().endsWith(listSuffix())) {
                            // Decoded as UTF-8 and parsed line by line. parse tags every entry
                            // with DigestAlgorithm.LISTED, so these names carry LISTED rather than
                            // LOCAL.
                            for (ArtifactEntry artifact : (List<ArtifactEntry>) ArtifactEntry.parse(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8))) {
                                set.add(ArtifactNames.name(artifact.algorithm(), artifact.hash()));
                            }
                        } else if (entry.getName().endsWith(digestSuffix())) {
                            // A fresh digest per entry, so no state carries over between entries.
                            // The whole entry is read into memory, and HexFormat.of renders the
                            // hash as lowercase hex.
                            MessageDigest digest = DigestAlgorithm.LOCAL.newDigest();
                            set.add(ArtifactNames.name(DigestAlgorithm.LOCAL, HexFormat.of().formatHex(digest.digest(inputStream.readAllBytes()))));
                        }
                    }
                }
            }
        }
        return set;
    }

    private static String rootPrefix() {
        // Cell 0 holds the result. On a miss the string is resolved and published through keep,
        // which keeps whichever result reached the cell first.
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -398624966), null);
            } catch (LinkageError error) {
                // The failure is cached too, so every later call rethrows the same error instead
                // of retrying.
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 1 holds the bootstrap handle shared by the four string accessors. A failed lookup is
     * cached as a LinkageError, which each of them then rethrows.
     */
    private static MethodHandle stringBootstrap() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // findStatic reports a missing or inaccessible method as a checked exception.
                // failure turns it into the matching LinkageError, so both catch paths cache the
                // same kind of value.
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        // Must match the bootstrap's declared signature exactly, or findStatic throws
        // NoSuchMethodException: lookup, name, requested type, a string argument and an int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String entryPrefix() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -935323862), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String listSuffix() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3,
                        ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                        -882933708), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String digestSuffix() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", 1549276166), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    // Caches each resolved constant, or the linkage error it failed with, per cell
    private static final class ConstantLinkage {
        /**
         * Five slots, indexed 0 to 4 by the accessors above; any new accessor needs an index below
         * the array length.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer into an empty cell wins. Example: two threads both find cell 2
            // null and both resolve it; the first compareAndSet stores its object, the second
            // fails, and both return the stored one.
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // The same cached instance is thrown on every call, so its stack trace shows the
                // first failure.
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
                // Rejects a handle that cannot take a lookup as its first argument, before
                // invoking it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is the requested type. Passing the result through identity of that
                // type casts it, so a wrong result type throws ClassCastException, which the catch
                // below wraps in BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
         * is that exception. A reflective exception of any other kind, without a LinkageError
         * cause, becomes an IncompatibleClassChangeError.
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
