/*
 * Builds a table from each Digging constant's ordinal to a switch case number, which a switch over
 * Digging can read by ordinal. START is set to 1 directly. PROGRESS, FINISH and CANCEL get ints
 * from constantA, constantB and constantC, which call the static method Bootstraps.a through a
 * method handle once and cache the result in ConstantCell slots. The bootstrap handle sits in its
 * own slot and is shared by those three getters, so it is looked up once and then reused.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class DiggingSwitchMap {
    /** Maps each Digging ordinal to its switch case number. */
    static final int[] $SwitchMap$ac$epsilon$player$Interaction$Digging = new int[Digging.values().length];

    static {
        // Each assignment has its own try. If one Digging constant is missing at runtime, the
        // NoSuchFieldError leaves only that entry at 0 and the other entries are still filled.
        try {
            $SwitchMap$ac$epsilon$player$Interaction$Digging[Digging.START.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$player$Interaction$Digging[Digging.PROGRESS.ordinal()] = constantA();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$player$Interaction$Digging[Digging.FINISH.ordinal()] = constantB();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$player$Interaction$Digging[Digging.CANCEL.ordinal()] = constantC();
        } catch (NoSuchFieldError e) {}
    }

    /**
     * The first call passes a lookup, the name "a", int.class and two numbers to the bootstrap
     * handle, then caches the result in slot 0. A LinkageError is cached as well, so later calls
     * rethrow that same error instead of retrying the bootstrap.
     */
    private static int constantA() {
        var linked = ConstantCell.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(0, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 7727419106906413613L, -2084597915), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(0, null, error);
            }
        }
        // get() either rethrows the stored error or returns the boxed Integer, which the cast
        // unboxes.
        return (int) linked.get();
    }

    /**
     * Finds the static method Bootstraps.a with type (Lookup, String, Class, long, int) returning
     * Object. Reflective failures are turned into a LinkageError by failure() before they are
     * cached.
     */
    private static MethodHandle bootstrapHandle() {
        var linked = ConstantCell.cells.get(1);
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
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constantB() {
        var linked = ConstantCell.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(2, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -6136327188233943792L, 1249968482), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantC() {
        var linked = ConstantCell.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(3, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 738104819247442215L, 1095210700), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /** Caches values resolved through the bootstrap method, or the error that resolving raised. */
    private static final class ConstantCell {
        /**
         * Slot 0 is constantA, 1 is the bootstrap handle, 2 is constantB and 3 is constantC. A
         * null slot means that entry has not been resolved yet.
         */
        static final AtomicReferenceArray<ConstantCell> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        ConstantCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only installs the new cell while the slot is still null, and the method
         * returns whatever the slot then holds. Threads racing on a first call all end up with the
         * first stored value or error.
         */
        static ConstantCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Expects the bootstrap to return a CallSite whose target type equals arguments[2].
         * Anything else becomes ClassCastException or WrongMethodTypeException, and both are
         * wrapped in BootstrapMethodError.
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
                // A bootstrap needs a Lookup first parameter and at least two parameters. The
                // identity handle for arguments[2] converts the result: with int.class an Integer
                // is unboxed, while a null or another type throws and gets wrapped.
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

        /**
         * If the cause is already a LinkageError, it is returned as it is. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * matching Error types, and anything else maps to IncompatibleClassChangeError. The cause
         * is set to the original cause, or to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());

            return error;
        }

        /**
         * The unchecked cast lets a checked throwable escape without being declared. The
         * RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
