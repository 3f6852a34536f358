/*
 * Builds a table from ConnectionState ordinals to small case numbers. The table is filled once
 * when the class initializes. PLAY maps to 1, and CONFIGURATION gets an int resolved through a
 * bootstrap method handle on Bootstraps. That int is cached in slot 0 of the Linkage cell array,
 * with the handle itself cached in slot 1. Any constant not listed keeps the array's default of
 * zero.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.ConnectionState;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ConnectionStateSwitchMap {
    /**
     * Sized from values().length, so every ordinal of the running ConnectionState enum is a valid
     * index.
     */
    static final int[] $SwitchMap$com$github$retrooper$packetevents$protocol$ConnectionState = new int[ConnectionState.values().length];

    static {
        try {
            // Each assignment sits in its own try, so a NoSuchFieldError for one missing enum
            // constant leaves only that slot at zero. The other entries still fill in.
            $SwitchMap$com$github$retrooper$packetevents$protocol$ConnectionState[ConnectionState.PLAY.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            // Also catches a NoSuchFieldError raised while linking configurationStateId. Any other
            // LinkageError escapes the static block, and the class then fails to initialize with
            // ExceptionInInitializerError.
            $SwitchMap$com$github$retrooper$packetevents$protocol$ConnectionState[ConnectionState.CONFIGURATION.ordinal()] = configurationStateId();
        } catch (NoSuchFieldError ignored) {}
    }

    /**
     * The first call links the value through the bootstrap handle with the name "a" and the type
     * int.class, then caches either the result or the LinkageError.
     */
    private static int configurationStateId() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 7979758993210783681L,
                        -1187041645), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Looks up the static method "a" on Bootstraps once and caches the handle or the converted
     * failure in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                linked = Linkage.keep(1, null, Linkage.failure(err));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The parameter list must match the five arguments passed to constant: lookup, name, type,
     * long and int.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
            Object.class,
            new Class[] {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class}
        );
    }

    // Caches each lazily linked value, or the linkage error raised while linking it.
    private static final class Linkage {
        /**
         * Two slots: 0 for the configuration case number and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first outcome stored in a slot is kept; later callers receive that instance.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Accepts only a CallSite whose target type equals args[2]. Error subclasses pass through
         * unchanged and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the handle takes a Lookup first and has at least two parameters. It then
         * coerces the bootstrap result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Reuses a LinkageError cause directly. Otherwise it maps access, method and field lookup
         * failures to their error counterparts, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError)err.getCause();
            }
            LinkageError replacement = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                replacement = new IllegalAccessError(err.getMessage());
            }
            if (err instanceof NoSuchMethodException) {
                replacement = new NoSuchMethodError(err.getMessage());
            }
            if (err instanceof NoSuchFieldException) {
                replacement = new NoSuchFieldError(err.getMessage());
            }
            replacement.initCause(err.getCause() == null ? err : err.getCause());
            return replacement;
        }

        /**
         * Rethrows any Throwable unchecked through the generic cast. The declared return lets
         * callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
