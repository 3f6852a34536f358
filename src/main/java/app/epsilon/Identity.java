/*
 * Holds an immutable identity made of two ints, a UUID, a name and three settings objects, and
 * refuses to build one when any of the five object components is null. The shorter constructors
 * fill in DEFAULT settings and end in the compact constructor, so its null checks cover each way
 * in. Each check's message comes from a private helper that resolves its text once through a
 * method handle to ConstantDecoder's static method a and keeps it in one slot of the nested
 * BootstrapCache. The handle is looked up once and shared from slot 1, and a failure at either
 * step is kept too and rethrown on later calls.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * id and level are not range-checked; any int is accepted.
 */
public record Identity(int id, int level, UUID uuid, String name, Kind3 mode, ClientFeatures scope, Flags flags) {
    public Identity(int id, int level, UUID uuid, String name) {
        this(id, level, uuid, name, Kind3.DEFAULT, ClientFeatures.DEFAULT);
    }

    public Identity(int id, int level, UUID uuid, String name, Kind3 mode) {
        this(id, level, uuid, name, mode, ClientFeatures.DEFAULT);
    }

    public Identity(int id, int level, UUID uuid, String name, Kind3 mode, ClientFeatures scope) {
        this(id, level, uuid, name, mode, scope, Flags.DEFAULT);
    }

    /**
     * Builds a new record that differs only in flags and leaves this one unchanged; the new flags
     * still go through the null check in the compact constructor.
     */
    public Identity withFlags(Flags newFlags) {
        return new Identity(id, level, uuid, name, mode, scope, newFlags);
    }

    /**
     * Each message argument is evaluated before its check on every construction, not only on
     * failure. So the first construction triggers the handle lookup and the text resolution, and
     * if either failed, its cached LinkageError is thrown here even when no component is null.
     */
    public Identity {
        Objects.requireNonNull(uuid, uuidMessage());
        Objects.requireNonNull(name, nameMessage());
        Objects.requireNonNull(mode, modeMessage());
        Objects.requireNonNull(scope, scopeMessage());
        Objects.requireNonNull(flags, flagsMessage());
    }

    /**
     * Resolves the text for a null uuid into cell 0 and reuses the cell afterwards. If
     * bootstrapHandle throws its cached error, or the call through the handle raises a
     * LinkageError, that error is stored in cell 0 instead, so every later call rethrows it.
     */
    private static String uuidMessage() {
        Object value = BootstrapCache.cells.get(0);
        if (value == null) {
            try {
                // The arguments follow bootstrapType: the lookup, an empty name, String.class as
                // the wanted type, an empty string, then the int that differs for each message.
                value = BootstrapCache.keep(0, BootstrapCache.constant(bootstrapHandle(),
                        MethodHandles.lookup(), "", String.class, "", -1433852034), null);
            } catch (LinkageError error) {
                value = BootstrapCache.keep(0, null, error);
            }
        }
        return (String) ((BootstrapCache) value).get();
    }

    /**
     * Finds the static method a of ConstantDecoder with the type built by bootstrapType and shares
     * it through cell 1 with all five message helpers. A ReflectiveOperationException from
     * findStatic is first turned into a LinkageError by failure, so it can be cached and rethrown
     * like the others.
     */
    private static MethodHandle bootstrapHandle() {
        Object handle = BootstrapCache.cells.get(1);
        if (handle == null) {
            try {
                handle = BootstrapCache.keep(1, MethodHandles.lookup().findStatic(
                        ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                handle = BootstrapCache.keep(1, null, BootstrapCache.failure(error));
            } catch (LinkageError error) {
                handle = BootstrapCache.keep(1, null, error);
            }
        }
        return (MethodHandle) ((BootstrapCache) handle).get();
    }

    /**
     * Lookup, name, requested class, a String and an int, returning String; constant later
     * requires the first parameter to be a Lookup.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String nameMessage() {
        Object value = BootstrapCache.cells.get(2);
        if (value == null) {
            try {
                value = BootstrapCache.keep(2, BootstrapCache.constant(bootstrapHandle(),
                        MethodHandles.lookup(), "", String.class, "", 157013642), null);
            } catch (LinkageError error) {
                value = BootstrapCache.keep(2, null, error);
            }
        }
        return (String) ((BootstrapCache) value).get();
    }

    private static String modeMessage() {
        Object value = BootstrapCache.cells.get(3);
        if (value == null) {
            try {
                value = BootstrapCache.keep(3, BootstrapCache.constant(bootstrapHandle(),
                        MethodHandles.lookup(), "", String.class, "", 644484495), null);
            } catch (LinkageError error) {
                value = BootstrapCache.keep(3, null, error);
            }
        }
        return (String) ((BootstrapCache) value).get();
    }

    private static String scopeMessage() {
        Object value = BootstrapCache.cells.get(4);
        if (value == null) {
            try {
                value = BootstrapCache.keep(4, BootstrapCache.constant(bootstrapHandle(),
                        MethodHandles.lookup(), "", String.class, "", 795588492), null);
            } catch (LinkageError error) {
                value = BootstrapCache.keep(4, null, error);
            }
        }
        return (String) ((BootstrapCache) value).get();
    }

    private static String flagsMessage() {
        Object value = BootstrapCache.cells.get(5);
        if (value == null) {
            try {
                value = BootstrapCache.keep(5, BootstrapCache.constant(bootstrapHandle(),
                        MethodHandles.lookup(), "", String.class, "", -1590231995), null);
            } catch (LinkageError error) {
                value = BootstrapCache.keep(5, null, error);
            }
        }
        return (String) ((BootstrapCache) value).get();
    }

    /**
     * One cached result per slot: either the value or the LinkageError that stopped it being made.
     * Slots start null and are written at most once.
     */
    private static final class BootstrapCache {
        static final AtomicReferenceArray<BootstrapCache> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        BootstrapCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty slot, so when two threads race, the first stored
         * result wins and both return it; the loser's new holder is dropped.
         */
        static BootstrapCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new BootstrapCache(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the value, or rethrows the same stored error object on each call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap handle and requires a CallSite whose target type equals args[2]. A
         * wrong result raises ClassCastException or WrongMethodTypeException, which are not
         * Errors, so the catch below wraps them in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite site)) {
                    throw new ClassCastException();
                }
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }

        /**
         * Rejects a handle with fewer than two parameters or whose first is not Lookup. Otherwise
         * it invokes the handle with args and passes the result through an identity handle of the
         * class in args[2], which converts it to that type; here that class is String. Errors pass
         * through unchanged; any other throwable is wrapped in BootstrapMethodError.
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
            } catch (Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching errors and anything
         * else to IncompatibleClassChangeError. The new error's cause is the original cause, or
         * the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError error) {
                return error;
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Throws the given throwable unchanged; the unchecked cast to T lets a checked exception
         * leave without the caller declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
            throw (T) problem;
        }
    }
}
