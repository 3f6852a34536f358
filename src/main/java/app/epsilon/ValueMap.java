/*
 * Extends the fastutil open hash map so that equality and hashing compare its backing key and
 * value arrays directly, slot by slot. Two maps are equal only when their tables have the same
 * length and hold the same entries in the same slots. Maps built with other capacities or
 * insertion orders can differ in this even when they hold the same entries. The hash multiplier
 * and the flags read by equals come from a bootstrap method on ConstantDecoder. Each is linked
 * once into the nested Linkage table and then reused, and link failures are stored and rethrown.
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

/** A fastutil map with array-based equality and hashing. */
final class ValueMap extends Object2ObjectOpenHashMap {
    private static final long serialVersionUID = 1L;

    /**
     * super.clone returns an object of the runtime class, so the cast to ValueMap holds and
     * callers get the narrower type.
     */
    @Override
    public ValueMap clone() {
        return (ValueMap) super.clone();
    }

    /**
     * The result depends only on the type test and the array comparisons; the flag reads decide
     * only whether extra loops run before returning. A null or non-ValueMap argument gives false.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal;
        // Labelled block: the equal path leaves it by break, and the unequal path falls out of it
        // after setting false.
        compared: {
            if (o instanceof ValueMap) {
                // Each loop here runs until its flag reads zero, and none of them changes equal.
                if (flagA() == 0) {
                    while (true) {
                        if (flagB() == 0) {
                            break;
                        }
                    }
                }
                ValueMap that = (ValueMap) o;
                // key and value are the map's inherited backing arrays; Arrays.equals compares
                // them element by element with equals, so length, slot positions and contents must
                // all match.
                if (Arrays.equals(key, that.key) && Arrays.equals(value, that.value)) {
                    if (flagC() == 0) {
                        while (true) {
                            if (flagD() == 0) {
                                break;
                            }
                        }
                    }
                    equal = true;
                    break compared;
                }
            }
            // Reached when o is not a ValueMap or when either array differs.
            equal = false;
            // When flagD is nonzero, false is returned at once and the trailing loop is skipped;
            // otherwise both outcomes reach the trailing loop.
            if (flagD() != 0) {
                return equal;
            }
        }
        // Both outcomes that did not return above pass through here; the loop exits once flagA
        // reads zero.
        while (true) {
            if (flagA() == 0) {
                break;
            }
        }
        return equal;
    }

    /**
     * Built from the same arrays that equals compares, so equal maps hash alike; with multiplier
     * m, key hash k and value hash v, the result is m*k + v in wrapping int arithmetic.
     */
    @Override
    public int hashCode() {
        return hashMultiplier() * Arrays.hashCode(key) + Arrays.hashCode(value);
    }

    /**
     * Cell 0 is read at the start and end of equals. Like the other accessors, it links once and
     * stores either the constant or the LinkageError.
     */
    private static int flagA() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 965623639418819074L,
                        1573883817), null);
            } catch (LinkageError error) {
                // Also catches an error kept in the bootstrap cell, so a bootstrap that failed to
                // link marks this cell as failed too.
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 1 holds the handle for ConstantDecoder.a, shared by every int accessor in this class.
     */
    private static MethodHandle constantBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", constantBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Maps the reflective failure to a LinkageError so get can rethrow it on each
                // later call.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name, requested type, a long and an int, returning Object; this must match the
     * method that is looked up, or findStatic fails.
     */
    private static MethodType constantBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2 is read only inside the loop that runs before the array comparison.
     */
    private static int flagB() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 5056167347918216339L,
                        785033423), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 3 is read only after both arrays match.
     */
    private static int flagC() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -1187445176078053521L,
                        -1139308593), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 4 is read on both outcomes: inside the loop after a match, and as the early-return test
     * after a mismatch.
     */
    private static int flagD() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 7962029479196446816L,
                        292902042), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 5 holds the factor applied to the key-array hash before the value-array hash is added.
     */
    private static int hashMultiplier() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -8478469779246653007L,
                        -1192288989), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /** Lazily linked bootstrap handles and constants, one cell each; a linkage failure is kept and rethrown. */
    private static final class Linkage {
        /**
         * Six slots, indices 0 to 5 as used by the accessors above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet stores anything; a thread that loses the race reads back
         * the winner's entry.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call, so one failed link is never retried.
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
         * Rejects a bootstrap whose first parameter is not a Lookup and converts the result to the
         * class in arguments[2]; non-Error throwables are wrapped in BootstrapMethodError.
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
         * Keeps an existing LinkageError cause; otherwise it picks the Error type that matches the
         * reflective exception, defaulting to IncompatibleClassChangeError.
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
