/*
 * Keeps a lazily created list of listeners for an owning StepCounter. On notification it adds the
 * current listener count to the owner, then signals each listener in insertion order. Branches are
 * guarded by int constants. Each constant is resolved once through a static bootstrap method on
 * ConstantBootstrap and cached in a nested Linkage cell, so later calls reuse the value or rethrow
 * the stored error. The notifying flag is shared by notifyListeners and refreshListeners. The
 * latter clears the flag, cancels the other listeners and keeps at most the one passed in.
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

/**
 * Holds listeners on behalf of an owning StepCounter. The list is created lazily. The notifying
 * flag blocks a repeat notification while one is in progress.
 */
final class ChangeTracker {
    /**
     * Computed during class initialization through cell 0, so a linkage failure here surfaces the
     * first time the class is initialized rather than at a later call.
     */
    static final int VALUE = constantValue0();
    /**
     * May be null; reportCount then reports nothing, so notifications still reach listeners but no
     * count is added anywhere.
     */
    private final StepCounter owner;
    /**
     * Raw list that stays null until the first addListener; notifyListeners and refreshListeners
     * both treat null as having no listeners and return early.
     */
    private transient List listeners;
    transient int count;
    /**
     * Set only for the duration of the signalling loop, so a listener that calls notifyListeners
     * from signal finds it true and the nested call returns without doing anything.
     */
    private transient boolean notifying;

    ChangeTracker(StepCounter owner) {
        this.owner = owner;
    }

    int getCount() {
        return count;
    }

    /**
     * Forwards the given size to the owner's add, widened to long; for three listeners the owner
     * receives 3L.
     */
    void reportCount(int size) {
        if (owner != null) {
            if (constantValue1() == 0) {
                while (constantValue2() != 0) {
                }
            }
            owner.add((long) size);
            if (constantValue3() != 0) {
                return;
            }
        }
        while (constantValue4() != 0) {
        }
    }

    /**
     * Listeners are appended without a duplicate or null check, so adding the same listener twice
     * makes notifyListeners signal it twice.
     */
    final void addListener(Listener listener) {
        if (listeners == null) {
            if (constantValue1() == 0) {
                while (constantValue2() != 0) {
                }
            }
            // The list is allocated on first use, so a tracker that never gets a listener never
            // allocates one.
            listeners = new ArrayList<>();
            if (constantValue3() != 0) {
                listeners.add(listener);
                return;
            }
        }
        while (constantValue4() != 0) {
        }
        listeners.add(listener);
    }

    /**
     * This does nothing when no listener was ever added or a notification is still marked in
     * progress. The flag is cleared after the loop, so a later call notifies again. The count is
     * reported before any listener is signalled.
     */
    final void notifyListeners() {
        if (listeners != null) {
            if (constantValue1() == 0) {
                while (constantValue4() != 0) {
                }
            }
            // Guards against re-entry; if signal throws, the flag is never reset and every later
            // notifyListeners call does nothing until refreshListeners clears it.
            if (!notifying) {
                notifying = true;
                // The count is read from the list before the loop, so it reflects the listeners
                // present when notification starts.
                reportCount(listeners.size());
                // Iterates the ArrayList directly, so a listener that adds another listener during
                // signal makes the iterator throw ConcurrentModificationException.
                for (Listener listener : (List<Listener>) listeners) {
                    listener.signal();
                }
                notifying = false;
                return;
            }
        }
    }

    /**
     * Resets the re-entry flag first, so notifications can resume even when the list is null and
     * the method returns early.
     */
    private void refreshListeners(Listener listener) {
        notifying = false;
        if (listeners == null) {
            if (constantValue2() == 0) {
                while (constantValue1() != 0) {
                }
            }
            return;
        }
        // Reports the size before pruning; for a list [a, b, c] refreshed with b the owner
        // receives 3, not the size after clearing.
        reportCount(listeners.size());
        for (Listener other : (List<Listener>) listeners) {
            // Compares by reference, so only the exact instance passed in escapes cancel; an equal
            // but distinct listener is still cancelled.
            if (other != listener) {
                other.cancel();
            }
        }

        // After clearing, the list holds only the given listener, and only when its active field
        // is true. Refreshing [a, b, c] with an active b leaves [b]; with an inactive b the list
        // is left empty but non-null. A listener that was never in the list is still added if
        // active.
        listeners.clear();
        if (listener.active) {
            if (constantValue3() == 0) {
                while (constantValue4() != 0) {
                }
            }
            listeners.add(listener);
            if (constantValue2() != 0) {
                return;
            }
        }
        while (constantValue3() != 0) {
        }
    }

    // Resolves an int constant through the bootstrap method, cached per cell.
    private static int constantValue0() {
        // Cell 0 holds this constant; the first caller invokes the bootstrap with this class's
        // lookup, a name, int.class and two numeric arguments.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -5284894465199244267L,
                        -533279476), null);
            } catch (LinkageError error) {
                // The error is stored instead of retried, so every later call rethrows the same
                // LinkageError.
                linked = Linkage.keep(0, null, error);
            }
        }
        // Linkage.get throws the stored error if one exists; otherwise the boxed Integer is
        // unboxed.
        return (int) linked.get();
    }

    /**
     * Cell 1 caches the bootstrap handle shared by every constantValue method here: static method
     * a on ConstantBootstrap with the type from bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError by
                // Linkage.failure, so callers only ever see LinkageError.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Parameter order must match the bootstrap's declaration exactly, or findStatic fails with
        // NoSuchMethodException.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constantValue1() {
        // Same pattern as constantValue0, using cell 2 and its own name and arguments.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 3510231633386979788L,
                        -178626639), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantValue2() {
        // Same pattern, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 1307639082653181503L,
                        2100173715), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantValue3() {
        // Same pattern, using cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -3441614363484082644L,
                        -45548551), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantValue4() {
        // Same pattern, using cell 5.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -7549136841134541063L,
                        148371697), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    // Lazily linked values and handles, one cell each; a linkage failure is kept and rethrown.
    private static final class Linkage {
        /**
         * Six cells: 0 for VALUE, 1 for the bootstrap handle and 2 to 5 for constantValue1 to
         * constantValue4; an index outside 0 to 5 throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins; a thread that lost the race discards its own result and
            // returns the stored one, so all callers see one value or one error per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires the bootstrap to return a CallSite whose target type equals arguments[2].
         * Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap that cannot take a Lookup as its first argument before
                // invoking it.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle of the requested type converts it.
                // For int.class, an Integer is unboxed and any other type throws
                // ClassCastException, which is wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException get the
         * matching error, and anything else becomes IncompatibleClassChangeError.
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
            // The cause is the exception's own cause when present, else the exception itself; a
            // NoSuchMethodException without a cause becomes a NoSuchMethodError caused by that
            // exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets any throwable escape without a throws clause; the
         * RuntimeException return type only allows callers to write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
