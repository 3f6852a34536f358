/*
 * Immutable closed range of long values from start to end, checked on construction against a lower
 * and an upper bound. The bounds, the DEFAULT value and the error message are resolved once
 * through a bootstrap method on Bootstraps and cached in RangeConstantLinkage.cells, the same
 * write-once pattern Reducer uses. Reducer builds one window per consistent frontier for
 * Frontier.extensions, and of builds a zero-length window at a single point.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

public record TimeWindow(long start, long end) {
    /**
     * Resolved during class initialization, so if it cannot be resolved, initializing TimeWindow
     * fails with that error.
     */
    public static final long DEFAULT = longConstant0();

    /**
     * Accepts lower <= start <= end <= upper. For example, of(x) gives start == end, which passes
     * whenever x lies within the bounds, while start greater than end is rejected whatever the
     * bounds are. The || chain short-circuits, so the upper bound is resolved only once the first
     * two checks pass, and a cached resolution failure surfaces here as a LinkageError rather than
     * IllegalArgumentException.
     */
    public TimeWindow {
        if (start < longConstant1() || start > end || end > longConstant2()) {
            throw new IllegalArgumentException(stringConstant3());
        }
    }

    /**
     * Zero-length window at epsilon, subject to the same bound check as any other window.
     */
    public static TimeWindow of(long epsilon) {
        return new TimeWindow(epsilon, epsilon);
    }

    /**
     * Cell 0, resolved once and converted to long by RangeConstantLinkage.constant; later calls
     * return the cached value or rethrow the cached error.
     */
    private static long longConstant0() {
        RangeConstantLinkage linked = RangeConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = RangeConstantLinkage.keep(0, RangeConstantLinkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "", long.class, 6625105985300430010L, 256549330), null);
            } catch (LinkageError error) {
                linked = RangeConstantLinkage.keep(0, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 1; the handle is shared by longConstant0, longConstant1 and longConstant2.
     */
    private static MethodHandle bootstrapHandle0() {
        RangeConstantLinkage linked = RangeConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = RangeConstantLinkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType0()), null);
            } catch (ReflectiveOperationException error) {
                linked = RangeConstantLinkage.keep(1, null, RangeConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = RangeConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Lower bound for start, cell 2.
     */
    private static long longConstant1() {
        RangeConstantLinkage linked = RangeConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = RangeConstantLinkage.keep(2, RangeConstantLinkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "", long.class, 6629981296605654917L, 1884904429), null);
            } catch (LinkageError error) {
                linked = RangeConstantLinkage.keep(2, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Upper bound for end, cell 3.
     */
    private static long longConstant2() {
        RangeConstantLinkage linked = RangeConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = RangeConstantLinkage.keep(3, RangeConstantLinkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "", long.class, 8563176084212038576L, 480257455), null);
            } catch (LinkageError error) {
                linked = RangeConstantLinkage.keep(3, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Message for the range-check exception, resolved into cell 4 through bootstrapHandle1.
     */
    private static String stringConstant3() {
        RangeConstantLinkage linked = RangeConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = RangeConstantLinkage.keep(4, RangeConstantLinkage.constant(bootstrapHandle1(), MethodHandles.lookup(), "", String.class, "", -1006463422), null);
            } catch (LinkageError error) {
                linked = RangeConstantLinkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 5; String-returning variant of the Bootstraps.a lookup.
     */
    private static MethodHandle bootstrapHandle1() {
        RangeConstantLinkage linked = RangeConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = RangeConstantLinkage.keep(5, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType1()), null);
            } catch (ReflectiveOperationException error) {
                linked = RangeConstantLinkage.keep(5, null, RangeConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = RangeConstantLinkage.keep(5, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType1() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Write-once cache for this record's six cells, each holding a value or a LinkageError.
     */
    private static final class RangeConstantLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<RangeConstantLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        RangeConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first stored result wins, and racing resolutions are discarded in its favour.
         */
        static RangeConstantLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new RangeConstantLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every access.
         */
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

        /**
         * Checks that the handle starts with a Lookup parameter, invokes it and converts the
         * result to the type at arguments[2]; throwables other than Errors become
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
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

        /**
         * Turns a reflective lookup failure into a LinkageError so that keep can cache it and get
         * can rethrow it unchecked.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }
}
