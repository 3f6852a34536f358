/*
 * FlagState holds a target slot, a ratio and flags that configure sets together, and answers three
 * boolean queries that compare active or the optional expectedFlag with the stored expected value.
 * Each query also reads integer constants produced by ConstantBootstrap.a, which only steer loops
 * and early returns; the boolean returned does not depend on them. Every constant, and the
 * bootstrap handle itself, is resolved lazily into a shared static array of five cells. The first
 * stored result, value or error, is reused by later calls.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class FlagState {
    ClimbBoxSlot target;
    double ratio;
    boolean enabled;
    boolean active;
    private boolean expected;
    /**
     * Nullable; null means there is no expectation, so matchesExpected and isMismatched both
     * return false.
     */
    private Boolean expectedFlag;
    FlagState() {
    }

    /**
     * The parameter nullExpected goes to the field expected and the parameter expected to
     * expectedFlag, so callers must pass them in that order.
     */
    void configure(ClimbBoxSlot target, double ratio, boolean enabled, boolean active, boolean nullExpected, Boolean expected) {
        this.target = target;
        this.ratio = ratio;
        this.enabled = enabled;
        this.active = active;
        this.expected = nullExpected;
        this.expectedFlag = expected;
    }

    /**
     * True when active differs from expected, e.g. active true and expected false gives true;
     * equal values give false.
     */
    boolean hasChanged() {
        boolean changed;
        if (active != expected) {
            if (constantA() == 0) {
                while (true) {
                    // The loop exits only once constantB() returns zero.
                    if (constantB() == 0) {
                        break;
                    }
                }
            }
            changed = true;
        } else {
            changed = false;
        }
        return changed;
    }

    /**
     * True only when expectedFlag is set and equals expected, e.g. Boolean.TRUE with expected
     * true; the labeled break skips the early return that follows.
     */
    boolean matchesExpected() {
        boolean matches;
        check: {
            if (expectedFlag != null) {
                if (constantC() == 0) {
                    while (true) {
                        if (constantA() == 0) {
                            break;
                        }
                    }
                }
                if (expectedFlag.booleanValue() == expected) {
                    matches = true;
                    break check;
                }
            }
            matches = false;
            // Returns false here either way; the constant only decides whether the trailing loop
            // runs.
            if (constantD() != 0) {
                return matches;
            }
        }
        while (true) {
            if (constantB() == 0) {
                break;
            }
        }
        return matches;
    }

    /**
     * For a non-null expectedFlag this is the opposite of matchesExpected; for null both methods
     * return false.
     */
    boolean isMismatched() {
        boolean mismatched;
        if (expectedFlag != null && expectedFlag.booleanValue() != expected) {
            if (constantC() == 0) {
                while (true) {
                    if (constantA() == 0) {
                        break;
                    }
                }
            }
            mismatched = true;
        } else {
            mismatched = false;
            if (constantD() != 0) {
                return mismatched;
            }
        }
        while (true) {
            if (constantB() == 0) {
                break;
            }
        }
        return mismatched;
    }

    // Each constant is resolved once through ConstantBootstrap.a and cached in its cell.
    private static int constantA() {
        // Cell 0 holds constant a; an empty cell triggers resolution.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0,
                        CallSiteCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 3195235364830814451L,
                        1368945910), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        // get rethrows a stored LinkageError, so a failed resolution fails the same way on every
        // call.
        return (int) cache.get();
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to ConstantBootstrap.a, which all four constants share.
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError before caching, so
                // get can rethrow them unchecked.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        // The five parameter types match the arguments constant passes: lookup, name, type, a long
        // and an int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constantB() {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2,
                        CallSiteCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 8198544102661749841L,
                        779832165), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        return (int) cache.get();
    }

    private static int constantC() {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3,
                        CallSiteCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -1820202848611139432L,
                        1091591713), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        return (int) cache.get();
    }

    private static int constantD() { CallSiteCache cache = CallSiteCache.cells.get(4); if (cache == null) { try { cache = CallSiteCache.keep(4, CallSiteCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -1521615477229879951L, 186452703), null); } catch (java.lang.LinkageError error) { cache = CallSiteCache.keep(4, null, error); }} return (int) cache.get(); }

    private static final class CallSiteCache {
        /**
         * Cells 0, 2, 3 and 4 hold constants a, b, c and d; cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(5);
        final Object value;
        final LinkageError error;
        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet writes only into an empty cell, and the method returns whatever the cell
         * then holds, so threads that race agree on the first result stored.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new CallSiteCache(value, error)); return cells.get(cell); }
        Object get() { if (error != null) throw error; return value; }
        /**
         * Accepts a result only if it is a CallSite whose target type equals arguments[2]. Errors
         * pass through unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object instance = bootstrap.invokeWithArguments(arguments);
                if (!(instance instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) instance).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return instance;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, with a Lookup first.
                if (!(bootstrap.type().parameterCount() >= 2) || !(bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) throw new BootstrapMethodError();
                // The result is passed through an identity handle of the requested type, int.class
                // here, so a result that cannot convert to that type fails.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned directly. Otherwise the error type follows the
            // exception type, with IncompatibleClassChangeError as the default, and the cause is
            // chained.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }
        /**
         * The unchecked cast to T lets any throwable escape without being declared, and the return
         * type lets callers write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
    }
}
