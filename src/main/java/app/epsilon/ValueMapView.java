/*
 * Caches one read-only wrapper over a map's values and hands the same wrapper back on each later
 * call. Because the wrapper sits over the map's own values collection, later changes to the
 * backing map show through it. Before and after building the wrapper, values() reads int constants
 * to pick its path. Each constant comes from a static method on Bootstraps, looked up once through
 * a method handle. Each result, or the linkage error it raised, is stored in a shared array of
 * write-once cells.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

///
/// Cached read-only [#values()] view of a map.
///
/// The view is created lazily on first access and kept afterwards.
///
///
final class ValueMapView {

    ///
    /// Backing map whose values are exposed by this view.
    ///
    ///
    final Map map;

    int version = 1;

    ///
    /// Cached unmodifiable collection view of the map's values.
    ///
    ///
    private transient Collection valuesView;

    transient int cacheToken;

    transient boolean cacheReady;

    ///
    /// Create a new values view for the supplied backing map.
    ///
    ///
    ValueMapView(Map map) {
        // The map is kept by reference and not copied; a null map only fails on the first values()
        // call, when map.values() is reached.
        this.map = map;
    }

    /// Return an unmodifiable cached view of the map values.
    ///
    ///
    Collection values() {
        if (valuesView == null) {
            // This loop is entered only when guardA yields zero, and it repeats until guardB
            // yields zero.
            if (guardA() == 0) {
                while (true) {
                    if (guardB() == 0) {
                        break;
                    }
                }
            }

            // Any attempt to modify the map through this wrapper throws
            // UnsupportedOperationException, but writes made straight to the map stay visible
            // through it.
            this.valuesView = Collections.unmodifiableCollection(this.map.values());
            // A nonzero guardC returns at once, so the first call skips the guardD loop below.
            if (guardC() != 0) {
                return this.valuesView;
            }
        }

        // Every call that does not return early reaches this loop, which repeats until guardD
        // yields zero; a cached LinkageError from any guard is rethrown here instead.
        while (true) {
            if (guardD() == 0) {
                break;
            }
        }

        return this.valuesView;
    }

    /// Each guard resolves an int constant through the bootstrap method once
    /// and caches the result (or the linkage failure) in its cell.
    private static int guardA() {
        // Cell 0 stays empty until the first successful or failed resolution, so the bootstrap
        // runs at most until one result is stored.
        ConstantCell linked = ConstantCell.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(0,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 4975249563065173902L,
                        1882821137), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 1 holds the handle shared by all four guards; a reflective lookup failure is turned
     * into a LinkageError so it can be cached like the others.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantCell linked = ConstantCell.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantCell.keep(1, null, ConstantCell.failure(error));
            } catch (LinkageError error) {
                linked = ConstantCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The parameter order (Lookup, String, Class, long, int) matches the argument list each
        // guard passes to ConstantCell.constant.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int guardB() {
        ConstantCell linked = ConstantCell.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(2,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -5227192791432520518L,
                        -1913059631), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int guardC() {
        ConstantCell linked = ConstantCell.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(3,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 4855535041304298628L,
                        1496781123), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int guardD() {
        ConstantCell linked = ConstantCell.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(4,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -3848577285476426787L,
                        115195570), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static final class ConstantCell {
        /**
         * Slots 0, 2, 3 and 4 back guardA through guardD, and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<ConstantCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        ConstantCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Under compareAndSet the first stored cell wins, and a racing caller gets that winner
         * back rather than its own cell.
         */
        static ConstantCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantCell(value, error));
            return cells.get(cell);
        }

        /**
         * When a cell holds an error, the same error instance is thrown on every read.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The third argument must be the expected MethodType; any non-Error failure is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error x) {
                throw x;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity(int.class) converts it to an int, so a
                // result that is not an Integer fails with a ClassCastException, which is then
                // wrapped.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error x) {
                throw x;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        /**
         * Each reflective exception type maps to its matching LinkageError, falling back to
         * IncompatibleClassChangeError, and the original cause is kept as the new error's cause.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError bottom = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                bottom = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                bottom = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                bottom = new NoSuchFieldError(cause.getMessage());
            }
            bottom.initCause(cause.getCause() == null ? cause : cause.getCause());
            return bottom;
        }

        /**
         * This throws any Throwable as an unchecked exception through the generic cast, so it
         * never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }
}
