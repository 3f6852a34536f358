/*
 * Extends the fastutil open hash map so that equals and hashCode are based on the inherited
 * backing key and value arrays instead of entry-by-entry comparison. Because the arrays are
 * compared whole, two maps are equal only when their slot arrays match in length and in each
 * position. The int constants used in equals and hashCode come from private sentinel methods. Each
 * sentinel is resolved once through the ConstantBootstrap.a bootstrap and cached with any
 * LinkageError in the shared Linkage cells, so repeated calls return or rethrow the same outcome.
 */
package app.epsilon;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

/// Hash map that compares and hashes by its backing key and value arrays.
final class KeyValueMap extends Object2ObjectOpenHashMap {
    /**
     * Matches the serializable superclass; keep it if the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Narrows the return type; relies on the superclass clone returning an instance of this
     * runtime class.
     */
    @Override
    public KeyValueMap clone() {
        return (KeyValueMap) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof KeyValueMap) {
            if (sentinelA() == 0) {
                while (true) {
                    // Exits once sentinelC reads zero; entered only when sentinelA is zero.
                    if (sentinelC() == 0) {
                        break;
                    }
                }
            }
            KeyValueMap other = (KeyValueMap) o;
            if (Arrays.equals(key, other.key) && Arrays.equals(value, other.value)) {
                // Both branches here return true; the inner loop waits until sentinelB reads zero.
                if (sentinelD() == 0) {
                    while (true) {
                        if (sentinelB() == 0) {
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
        // Combines the two array hashes with the sentinelHash multiplier m. For example, a key
        // hash of 2 and a value hash of 5 give 2m + 5, with int overflow wrapping. Equal arrays
        // hash alike, so this stays consistent with equals.
        return sentinelHash() * Arrays.hashCode(key) + Arrays.hashCode(value);
    }

    /// Int constant resolved once through the bootstrap and cached in its cell.
    private static int sentinelA() {
        // Cell 0; a null cell means not yet resolved.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -4389183739568369369L,
                        -1064734676), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Cell 1 holds the bootstrap handle that every sentinel here shares.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Converts the reflection failure into a LinkageError so it can be cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Parameter types match the five arguments each sentinel passes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Uses cell 2 and the name "c".
     */
    private static int sentinelC() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 5421473885509053684L,
                        902964984), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Uses cell 3 and the name "d".
     */
    private static int sentinelD() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -211860535093460356L,
                        -977433259), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Uses cell 4 and the name "b".
     */
    private static int sentinelB() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 8049483041775887773L,
                        -1392558584), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 5 with the name "a" but different extra arguments from sentinelA, so it is a separate
     * constant.
     */
    private static int sentinelHash() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -8869181025242929033L,
                        234914217), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /// Caches each resolved value, or the error raised while resolving it, per cell.
    private static final class Linkage {
        /**
         * Slots: 0 A, 1 bootstrap, 2 C, 3 D, 4 B, 5 hash multiplier.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins; racing threads all return the stored entry.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires a CallSite whose target type equals arguments[2]; other throwables are wrapped
         * in BootstrapMethodError.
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
         * Checks the bootstrap takes a Lookup first, then converts its result to the type in
         * arguments[2] through an identity handle.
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
         * Maps each reflection exception to its matching LinkageError, or to
         * IncompatibleClassChangeError, keeping the original cause.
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
         * Rethrows any Throwable unchecked through the generic cast.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
