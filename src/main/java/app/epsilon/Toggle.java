/*
 * Pairs an AimSample key with a nullable Boolean flag and can derive a copy that keeps only the
 * flag. detach branches on int constants from private gate methods. Each constant is loaded once
 * through a bootstrap method handle and cached, value or failure, in a static slot array.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Record equality covers both components, so a detached copy never equals an original whose key is
 * non-null.
 */
public record Toggle(AimSample key, Boolean flag) {
    /**
     * Returns null when flag is null, otherwise a new Toggle with key null and the same flag, so
     * (k, TRUE) detaches to (null, TRUE). Detaching a detached toggle builds another equal copy.
     */
    public Toggle detach() {
        Toggle _override = null;
        if (flag == null) {
            // These empty loops change no state; a gate whose load failed rethrows its
            // LinkageError, so detach then throws.
            if (firstGate() == 0) do {
            } while (secondGate() != 0);
            _override = null;
        } else {
            _override = new Toggle(null, flag);

            // Both exits return _override; the gate only decides whether the trailing loop runs.
            if (thirdGate() != 0)
                return _override;
        }

        do {
        } while (fourthGate() != 0);
        return _override;

    }

    // Each gate loads an int constant through the bootstrap method once and caches the value or the failure.
    private static int firstGate() {
        LinkCell linked = LinkCell.cells.get(0);
        // A null slot means not loaded yet; racing threads may each run the bootstrap, but keep
        // stores only the first result.
        if (linked == null) {
            try {
                // After the name and the int result type, a long and an int go to the bootstrap
                // unchanged.
                linked = LinkCell.keep(0, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE,
                        -6569081899063012417L, -623426787), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError so get can rethrow them.
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int secondGate() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE,
                        -1446644540436499976L, -1263386876), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int thirdGate() {
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCell.keep(3, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE,
                        -7673708675674920990L, -1354241968), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int fourthGate() {
        LinkCell linked = LinkCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkCell.keep(4, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE,
                        4884256388376243123L, 1798928170), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Holds a loaded value or its LinkageError; a set slot is never replaced, so a failed load
     * fails every later call.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError)
                return (LinkageError) error.getCause();
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                converted = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                converted = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                converted = new NoSuchFieldError(error.getMessage());
            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // identity on args[2], which is Integer.TYPE here, turns the Object result into an
                // int, so a null or non-Integer result is wrapped as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable tr) {
                throw new BootstrapMethodError(tr);
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable tr) {
                throw new BootstrapMethodError(tr);
            }
        }

        /**
         * The unchecked cast lets checked throwables leave without a throws clause; the
         * RuntimeException return type only allows callers to write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
