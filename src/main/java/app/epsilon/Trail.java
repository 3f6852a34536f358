/*
 * Holds an unmodifiable list of BlockChange extents and a level that is carried forward unchanged;
 * append builds a new Trail instead of changing the current one. EMPTY takes its level from an int
 * constant that is linked on first use: initialLevel passes a name, the type int and two numbers
 * to a handle that bootstrap() finds on Bootstraps. Each of these two methods declares its own
 * local LinkageCell record with its own static two-slot array, so the level is cached in slot 0 of
 * one array and the handle in slot 1 of the other. A linkage failure is cached and rethrown on
 * every later read.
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

/// Immutable list of appended extents together with a level value.
record Trail(List<BlockChange> items, int level) {
    /**
     * Built during Trail's static initialization, so a linkage error from initialLevel is raised
     * while the class initializes and Trail cannot be used after that.
     */
    static final Trail EMPTY = new Trail(List.of(), initialLevel());

    Trail {
        // List.copyOf yields an unmodifiable list and rejects a null list or null elements, so a
        // Trail never holds nulls and no caller's list can change it later.
        items = List.copyOf(items);
    }

    /// Returns a copy with the extent appended, charging the counter for the items already held.
    Trail append(BlockChange extent, StepCounter counter) {
        // The charge is the item count before the append: appending to a three-item trail charges
        // 3 and yields four items, and appending to EMPTY charges 0.
        Budgets.charge(counter, items.size());
        // Sized for one more item; the record constructor then copies this list again into an
        // unmodifiable one.
        List<BlockChange> next = new ArrayList<>(items.size() + 1);
        next.addAll(items);
        next.add(extent);
        // The level is passed on unchanged, so every trail built from EMPTY by appending shares
        // EMPTY's level.
        return new Trail(next, level);
    }

    private static int initialLevel() {
        // Local to this method, with its own static array, so its slots do not overlap those of
        // the record inside bootstrap().
        record LinkageCell(Object value, LinkageError error) {
            private static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);

            private static LinkageCell keep(int cell, Object value, LinkageError error) {
                // Only an empty slot is filled, so when threads race every caller reads back the
                // first cell stored.
                cells.compareAndSet(cell, null, new LinkageCell(value, error));
                return cells.get(cell);
            }

            private Object get() {
                // A cached failure is rethrown on every read.
                if (error != null) throw error;
                return value;
            }

            private static Object site(MethodHandle bootstrap, Object... arguments) {
                try {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    if (!(made instanceof CallSite)) throw new ClassCastException();
                    // Succeeds only when the result is a CallSite whose target type equals
                    // arguments[2].
                    if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                    return made;
                } catch (Error error) {
                    // Errors pass through unchanged; other throwables are wrapped in
                    // BootstrapMethodError.
                    throw error;
                } catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
                }
            }

            private static Object constant(MethodHandle bootstrap, Object... arguments) {
                try {
                    // Rejects a handle unless it has at least two parameters and its first is a
                    // Lookup.
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                        throw new BootstrapMethodError();
                    }
                    // Passing the result through an identity handle of the class in arguments[2]
                    // makes a result not convertible to it fail here.
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } catch (Error error) {
                    throw error;
                } catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
                }
            }

            private static LinkageError failure(ReflectiveOperationException thrown) {
                // Returns a LinkageError cause directly; otherwise maps access, missing method and
                // missing field exceptions to their errors, and anything else to
                // IncompatibleClassChangeError.
                if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
                if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
                if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }

            private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
                // The unchecked generic cast throws any throwable without declaring it.
                throw (T) thrown;
            }
        }
        
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                // Links the level as an int through the handle from bootstrap() and caches it in
                // slot 0.
                linked = LinkageCell.keep(0, LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, 7707697358973361704L, 1732307310), null);
            } catch (LinkageError error) {
                // The error is cached, so later reads rethrow it instead of linking again.
                linked = LinkageCell.keep(0, null, error);
            }
        }
        // Unboxes the stored Integer, or rethrows the cached error.
        return (int) linked.get();
    }

    private static MethodHandle bootstrap() {
        // A distinct local record with its own static array, separate from the one in
        // initialLevel.
        record LinkageCell(Object value, LinkageError error) {
            private static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);

            private static LinkageCell keep(int cell, Object value, LinkageError error) {
                cells.compareAndSet(cell, null, new LinkageCell(value, error));
                return cells.get(cell);
            }

            private Object get() {
                if (error != null) throw error;
                return value;
            }

            private static Object site(MethodHandle bootstrap, Object... arguments) {
                try {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    if (!(made instanceof CallSite)) throw new ClassCastException();
                    if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                    return made;
                } catch (Error error) {
                    throw error;
                } catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
                }
            }

            private static Object constant(MethodHandle bootstrap, Object... arguments) {
                try {
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                        throw new BootstrapMethodError();
                    }
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } catch (Error error) {
                    throw error;
                } catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
                }
            }

            private static LinkageError failure(ReflectiveOperationException thrown) {
                if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
                if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
                if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }

            private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
        
        // Slot 1 of this method's own array caches the handle after the first lookup.
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                // Finds the static method a on Bootstraps with the type built by bootstrapType().
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become matching linkage errors before they are cached.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name, wanted class and two numbers in, Object out, matching the arguments
        // initialLevel passes.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class };
        return MethodType.methodType(Object.class, parameters);
    }
}
