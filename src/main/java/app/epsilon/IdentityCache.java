package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Hands out one Actor wrapper per distinct node reference, not per equal node. There is no
 * locking, so each instance should stay on one thread.
 */
public final class IdentityCache {
    private final StepCounter counter;
    /**
     * Null until the first non-empty lookup. IdentityHashMap means two equal but separate nodes
     * get separate wrappers.
     */
    private Map<Actor, Actor> cache;
    public IdentityCache() {
        this(null);
    }
    public IdentityCache(StepCounter statCounters) {
        this.counter = statCounters;
    }
    // Returns one shared wrapper per distinct node, compared by identity.
    public Actor lookup(Actor nbt) {
        // Empty nodes always map to the shared EMPTY instance and are never stored in the map.
        if (nbt.isEmpty()) {
            return Actor.EMPTY;
        } else {
            spin:
            {
                if (this.cache == null) {
                    if (constantA() == 0) {
                        do {
                            if (constantC() == 0) break;
                        } while (true);
                    }
                    this.cache = new IdentityHashMap<>();
                    if (constantD() != 0) break spin;
                }

                do {
                    if (constantA() == 0) break;
                } while (true);
            }
            // The key is matched by reference, so a copy of a cached node misses.
            Actor cached = this.cache.get(nbt);
            if (cached == null) {
                if (constantB() == 0) {
                    do {
                        if (constantC() == 0) break;
                    } while (true);
                }
                // The new wrapper gets this cache as a back-reference.
                cached = new Actor(nbt, this);
                // Stored before returning, so a later lookup of the same reference returns this
                // same instance.
                this.cache.put(nbt, cached);
                if (constantD() != 0) return cached;
            }

            do {
                if (constantB() == 0) break;
            } while (true);
            return cached;
        }
    }
    /**
     * Does nothing for caches built with the no-argument constructor.
     */
    void notifyChange(int size) {
        if (this.counter != null) {
            this.counter.addAh(size);
        }
    }
    /**
     * Reads cell 0 and links it through the bootstrap handle only on first use. A linkage failure
     * is cached too and rethrown on every later call.
     */
    private static int constantA() {
        IdentityCache.Linkage linked = IdentityCache.Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = IdentityCache.Linkage.keep(0, IdentityCache.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 1968356000233848562L, -773397469), null);
            } catch (LinkageError error) {
                linked = IdentityCache.Linkage.keep(0, null, error);
            }
        }

        return (int)linked.get();
    }
    /**
     * Cell 1 holds the bootstrap handle itself. Reflective failures become LinkageErrors so they
     * can be cached like any other failure.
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

        return (MethodHandle)linked.get();
    }
    private static MethodType bootstrapType() {
        // The bootstrap method must have exactly this signature, (Lookup, String, Class, long,
        // int) returning Object, or findStatic fails.
        Class<?>[] arguments = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, arguments);
    }
    private static int constantC() {
        IdentityCache.Linkage linked = IdentityCache.Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = IdentityCache.Linkage.keep(2, IdentityCache.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 4680207006680076401L, 1463827248), null);
            } catch (LinkageError error) {
                linked = IdentityCache.Linkage.keep(2, null, error);
            }
        }

        return (int)linked.get();
    }
    private static int constantD() {
        IdentityCache.Linkage linked = IdentityCache.Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = IdentityCache.Linkage.keep(3, IdentityCache.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 4006749737394345923L, 1136144118), null);
            } catch (LinkageError error) {
                linked = IdentityCache.Linkage.keep(3, null, error);
            }
        }

        return (int)linked.get();
    }
    private static int constantB() {
        IdentityCache.Linkage linked = IdentityCache.Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = IdentityCache.Linkage.keep(4, IdentityCache.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 1661675532508832520L, -531431367), null);
            } catch (LinkageError error) {
                linked = IdentityCache.Linkage.keep(4, null, error);
            }
        }

        return (int)linked.get();
    }
    // Links values through the bootstrap method once and caches the result or the failure per cell.
    private static final class Linkage {
        /**
         * Five cells: 0 for A, 1 for the bootstrap handle, 2 for C, 3 for D and 4 for B.
         */
        static final AtomicReferenceArray<IdentityCache.Linkage> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static IdentityCache.Linkage keep(int index, Object value, LinkageError error) {
            // The first writer wins. Threads that lose the race return the stored cell, so every
            // caller sees the same value or the same error.
            cells.compareAndSet(index, null, new IdentityCache.Linkage(value, error));
            return cells.get(index);
        }
        /**
         * A cached failure is rethrown as is and never relinked.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }
        /**
         * The result must be a CallSite whose target type equals arguments[2]. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return callSite;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, with Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // Passing the result through identity(arguments[2]) converts it to the
                    // requested type, here int. A non-Integer result fails and ends up as a
                    // BootstrapMethodError.
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static LinkageError failure(ReflectiveOperationException cause) {
            // A reflective exception that already wraps a LinkageError gives back that error
            // unchanged.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            } else {
                // IncompatibleClassChangeError is the fallback. The checks below replace it with
                // the subtype that matches the exception type.
                LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    error = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(cause.getMessage());
                }

                // Chains the underlying cause when there is one, otherwise the reflective
                // exception itself.
                error.initCause(cause.getCause() == null ? cause : cause.getCause());
                return error;
            }
        }
        /**
         * The unchecked cast lets a checked throwable escape without declaring it. The return type
         * only allows the form "throw pass(x)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }
}
