/*
 * Holds one labelled measurement with unit, time, value and an optional tag, and refuses values
 * that are not finite or not above a lower limit. The explicit canonical constructor does that
 * check, and each shorter constructor ends there, so default values are checked the same way as
 * given ones. The two default values, the limit and the error text are resolved lazily through
 * method handles to ConstantDecoder's static method a and kept, together with the two handles, in
 * the six slots of the nested BootstrapCache. A failed resolution is kept and rethrown as its
 * LinkageError. Label, unit and tag are stored without null checks.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record Reading(String label, String unit, long time, double value, Tag tag) {
    public Reading(String label, String unit, long time) {
        // Uses the number from defaultValue and no tag; the number still has to pass the value
        // check in the canonical constructor.
        this(label, unit, time, defaultValue(), null);
    }

    /**
     * Uses fallbackValue, a separately resolved number held in cell 2, together with the given
     * tag.
     */
    public Reading(String label, String unit, long time, Tag tag) {
        this(label, unit, time, fallbackValue(), tag);
    }

    /**
     * Six write-once slots, each holding a resolved value or the LinkageError that stopped it.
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
         * compareAndSet keeps the first holder stored in an empty slot; every caller gets back
         * whatever the slot holds after the attempt.
         */
        static BootstrapCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new BootstrapCache(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same stored error on each call when resolution failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The handle must return a CallSite whose target type equals args[2], or
         * BootstrapMethodError results.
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
         * The handle must take a Lookup first. args[2] is double.class for the three numbers and
         * String.class for the text, and the identity step converts the handle's result to it;
         * failures other than Errors are wrapped in BootstrapMethodError.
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
         * Maps a lookup exception to the matching LinkageError, or returns a LinkageError cause
         * unchanged.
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
         * Rethrows unchanged; the cast to T only silences the checked-exception rule.
         */
        static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
            throw (T) problem;
        }
    }

    /**
     * Cell 0. Resolved through longHandle although the result is a double: passing double.class
     * makes constant convert the Object result before it is cached.
     */
    private static double defaultValue() {
        Object value = BootstrapCache.cells.get(0);
        if (value == null) {
            try {
                value = BootstrapCache.keep(0, BootstrapCache.constant(longHandle(),
                        MethodHandles.lookup(), "", double.class, -1360351896119577348L, 462593567), null);
            } catch (LinkageError error) {
                value = BootstrapCache.keep(0, null, error);
            }
        }
        return (double) ((BootstrapCache) value).get();
    }

    /**
     * Shared by defaultValue, fallbackValue and valueLimit through cell 1; lookup failures become
     * cached LinkageErrors.
     */
    private static MethodHandle longHandle() {
        Object handle = BootstrapCache.cells.get(1);
        if (handle == null) {
            try {
                handle = BootstrapCache.keep(1, MethodHandles.lookup().findStatic(
                        ConstantDecoder.class, "a", longType()), null);
            } catch (ReflectiveOperationException error) {
                handle = BootstrapCache.keep(1, null, BootstrapCache.failure(error));
            } catch (LinkageError error) {
                handle = BootstrapCache.keep(1, null, error);
            }
        }
        return (MethodHandle) ((BootstrapCache) handle).get();
    }

    /**
     * Returns Object, so each numeric result arrives boxed and is converted by constant.
     */
    private static MethodType longType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Resolved the same way as defaultValue but from different arguments, into cell 2.
     */
    private static double fallbackValue() {
        Object value = BootstrapCache.cells.get(2);
        if (value == null) {
            try {
                value = BootstrapCache.keep(2, BootstrapCache.constant(longHandle(),
                        MethodHandles.lookup(), "", double.class, -7220675357534516804L, 469510810), null);
            } catch (LinkageError error) {
                value = BootstrapCache.keep(2, null, error);
            }
        }
        return (double) ((BootstrapCache) value).get();
    }

    /**
     * A reading without a tag; the value is checked by the canonical constructor.
     */
    public Reading(String label, String unit, long time, double value) {
        this(label, unit, time, value, null);
    }

    // The value must be finite and strictly above the lower limit.
    public Reading(String label, String unit, long time, double value, Tag tag) {
        // isFinite rejects NaN and both infinities first, so valueLimit is not consulted for them.
        // The comparison is strict: a value equal to the limit, such as limit 0.0 and value 0.0,
        // fails because 0.0 <= 0.0. valueMessage runs only when throwing.
        if (!Double.isFinite(value) || value <= valueLimit()) {
            throw new IllegalArgumentException(valueMessage());
        }
        // An explicit canonical constructor has to assign every component field itself.
        this.label = label;
        this.unit = unit;
        this.time = time;
        this.value = value;
        this.tag = tag;
    }

    /**
     * Lower limit for value, resolved once into cell 3 and read on each construction with a finite
     * value.
     */
    private static double valueLimit() {
        Object value = BootstrapCache.cells.get(3);
        if (value == null) {
            try {
                value = BootstrapCache.keep(3, BootstrapCache.constant(longHandle(),
                        MethodHandles.lookup(), "", double.class, 6968192760750882768L, -949171466), null);
            } catch (LinkageError error) {
                value = BootstrapCache.keep(3, null, error);
            }
        }
        return (double) ((BootstrapCache) value).get();
    }

    /**
     * Cell 4, resolved through stringHandle rather than the long-typed handle.
     */
    private static String valueMessage() {
        Object value = BootstrapCache.cells.get(4);
        if (value == null) {
            try {
                value = BootstrapCache.keep(4, BootstrapCache.constant(stringHandle(),
                        MethodHandles.lookup(), "", String.class, "", -1948573521), null);
            } catch (LinkageError error) {
                value = BootstrapCache.keep(4, null, error);
            }
        }
        return (String) ((BootstrapCache) value).get();
    }

    /**
     * String-typed handle kept in cell 5; only valueMessage uses it.
     */
    private static MethodHandle stringHandle() {
        Object handle = BootstrapCache.cells.get(5);
        if (handle == null) {
            try {
                handle = BootstrapCache.keep(5, MethodHandles.lookup().findStatic(
                        ConstantDecoder.class, "a", stringType()), null);
            } catch (ReflectiveOperationException error) {
                handle = BootstrapCache.keep(5, null, BootstrapCache.failure(error));
            } catch (LinkageError error) {
                handle = BootstrapCache.keep(5, null, error);
            }
        }
        return (MethodHandle) ((BootstrapCache) handle).get();
    }

    /**
     * Lookup, name, class, a String and an int, returning String.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }
}
