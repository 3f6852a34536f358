/*
 * Keeps an access level per UUID in a concurrent map and stores only non-default levels, so an
 * absent key reads as AccessLevel.DEFAULT. getState answers lookups, setState writes or drops an
 * entry, and remove and clear drop entries directly. The branch guards are int constants, each
 * linked once through a static bootstrap on KeyedConstants and cached per ordinal in
 * Linkage.cells.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class StateRegistry {
    /**
     * ConcurrentHashMap rejects null keys and values, so put and remove throw NullPointerException
     * on null.
     */
    private final Map entries = new ConcurrentHashMap();

    /**
     * A null uuid returns DEFAULT without touching the map, because getOrDefault on a
     * ConcurrentHashMap throws for a null key.
     */
    public AccessLevel getState(UUID uuid) {
        AccessLevel state;
        if (uuid == null) {
            if (guard0() == 0) {
                while (true) {
                    if (guard1() == 0) {
                        break;
                    }
                }
            }
            state = AccessLevel.DEFAULT;
        } else {
            // A missing entry reads as DEFAULT, which matches setState's removal of DEFAULT
            // levels.
            state = (AccessLevel) this.entries.getOrDefault(uuid, AccessLevel.DEFAULT);
        }
        return state;
    }

    /**
     * Setting DEFAULT removes the entry instead of storing it, so the map holds only non-default
     * levels while getState sees the same result. A null uuid, or a null accessLevel on the put
     * path, throws NullPointerException from the map.
     */
    void setState(UUID uuid, AccessLevel accessLevel) {
        if (accessLevel == AccessLevel.DEFAULT) {
            if (guard2() == 0) {
                while (true) {
                    if (guard1() == 0) {
                        break;
                    }
                }
            }
            this.entries.remove(uuid);
        } else {
            this.entries.put(uuid, accessLevel);
            if (guard0() != 0) {
                return;
            }
        }
        while (true) {
            if (guard3() == 0) {
                break;
            }
        }
    }

    /**
     * Has the same visible effect as setState with DEFAULT; a null uuid throws
     * NullPointerException.
     */
    void remove(UUID uuid) {
        this.entries.remove(uuid);
    }

    /**
     * Afterwards every uuid reads as DEFAULT.
     */
    void clear() {
        this.entries.clear();
    }

    /**
     * Linked int read by getState's null branch and by setState; the first call caches it, or its
     * LinkageError, in slot 0.
     */
    private static int guard0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 3957815374235647312L,
                        -2045526163), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Resolves and caches the bootstrap handle in slot 1; reflective failures become a
     * LinkageError before caching.
     */
    private static MethodHandle constantBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(KeyedConstants.class, "a", constantBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature: lookup, name, requested class, a long and an int, returning Object.
     */
    private static MethodType constantBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Linked int read by the branch checks in getState and setState, cached in slot 2.
     */
    private static int guard1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -3041738120722188587L,
                        1740435866), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Linked int read by setState's DEFAULT branch, cached in slot 3.
     */
    private static int guard2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -848250777370580489L,
                        1410039206), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Linked int read by setState's closing loop, cached in slot 4.
     */
    private static int guard3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 7786621491367980203L,
                        230157207), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    // Caches each lazily linked constant or bootstrap handle, or the error that linking raised.
    private static final class Linkage {
        /**
         * Five slots: guards at 0, 2, 3 and 4 and the bootstrap handle at 1; each slot is set
         * once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first stored entry wins, so concurrent first calls agree on one value or error.
         */
        static Linkage keep(int ordinal, Object value, LinkageError error) {
            cells.compareAndSet(ordinal, null, new Linkage(value, error));
            return cells.get(ordinal);
        }

        /**
         * Rethrows the cached error on every call instead of linking again.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Accepts only a CallSite whose target type equals arguments[2]; Errors pass through and
         * other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapTarget, Object... arguments) {
            Object value;
            try {
                value = bootstrapTarget.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Requires a bootstrap that takes Lookup first, then casts or unboxes its result to the
         * class in arguments[2].
         */
        static Object constant(MethodHandle bootstrapTarget, Object... arguments) {
            try {
                if (bootstrapTarget.type().parameterCount() < 2 || bootstrapTarget.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> requested = (Class) arguments[2];
                Object value2 = MethodHandles.identity(requested).invoke(bootstrapTarget.invokeWithArguments(arguments));
                return value2;
            } catch (Error e) {
                throw e;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Returns a LinkageError cause unchanged; otherwise maps access, method and field failures
         * to their errors, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(failure.getMessage());
            }
            mapped.initCause(failure.getCause() == null ? failure : failure.getCause());
            return mapped;
        }

        /**
         * Rethrows any Throwable unchecked, because the cast to T is erased.
         */
        static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
            throw (T) value;
        }
    }
}
