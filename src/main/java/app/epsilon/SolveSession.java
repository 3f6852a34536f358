/*
 * Holds state shared by every PositionTracker opened from one session: a DedupSet and a list of
 * SolveResult entries. open() passes the session itself to each new tracker, so all trackers from
 * one session reach the same two objects. The class also resolves one int constant during class
 * initialization. It does this by looking up Bootstraps.a, calling it once, and keeping the value
 * or the failure in a two-slot Linkage array, as BoxNarrower does.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/** Session state handed to each {@link PositionTracker} it opens. */
final class SolveSession {
    /**
     * Both objects are created together with the session and are never reassigned; trackers reach
     * them through their session reference.
     */
    final DedupSet engine = new DedupSet();           final List<SolveResult> entries = new ArrayList<>();

    /**
     * Each call makes a new tracker; nothing here limits how many trackers share one session.
     */
    PositionTracker open() { return new PositionTracker(this); }

    /**
     * Resolved during class initialization. A LinkageError thrown here is an Error, so it
     * propagates as is, and later uses of the class fail with NoClassDefFoundError.
     */
    private static final int LINKED_VALUE = linkedValue();

    /** Resolves an encoded constant through the bootstrap method and caches it. */
    private static int linkedValue() {
        // Cell 0 caches the value; the name and both numbers are passed unchanged as the
        // bootstrap's String, long and int arguments.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 4756973526715890598L,
                        1361336874), null);
            } catch (LinkageError error) {
                // The failure is cached so that a repeated call rethrows it instead of resolving
                // again.
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to Bootstraps.a; a reflective lookup failure is turned into a
        // LinkageError by failure().
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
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

    /** Caches each resolved value, or the linkage failure met while resolving it. */
    private static final class Linkage {
        /**
         * Two slots: 0 holds the constant and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first stored result wins under a race, and every caller gets the stored one.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity(int.class) through invoke unboxes the bootstrap's result, so a result
                // that is not an Integer fails here and is wrapped in BootstrapMethodError below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is reused as is; otherwise the reflective exception maps to the
            // matching LinkageError subtype, with IncompatibleClassChangeError as the default.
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
