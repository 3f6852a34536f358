package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Generated equality compares all five components. Doubles compare as Double.compare does, so NaN
 * equals NaN and 0.0 differs from -0.0. Double.hashCode agrees with this.
 */
record Rect(double left, double top, double right, double bottom, YawTransform style) {
    /**
     * Creates a rectangle with the default style.
     */
    Rect(double left, double top, double right, double bottom) {
        // The four-argument form always uses YawTransform.IDENTITY.
        this(left, top, right, bottom, YawTransform.IDENTITY);
    }

    /**
     * Combines all five components, using linked constants as the multipliers.
     */
    @Override
    public int hashCode() {
        // This nests like Horner's rule. If the multipliers were 2, 3, 5 and 7 and each component
        // hash were 1, the result would be ((((1*2+1)*3+1)*5+1)*7+1) = 358. Overflow wraps
        // silently in int arithmetic. Equal records still hash alike. A failed constant link makes
        // hashCode throw, so such a Rect cannot be put in hash collections.
        return (((Double.hashCode(left) * readConstant0() + Double.hashCode(top)) * readConstant1() + Double.hashCode(right))
                * readConstant2() + Double.hashCode(bottom)) * readConstant3() + style.hashCode();
    }

    /**
     * Caches, one cell per slot, the outcome of resolving each linked constant and the bootstrap handle.
     */
    private static final class RectLinker {
        /**
         * One holder per slot; the first stored holder wins.
         */
        static final AtomicReferenceArray<RectLinker> cells = new AtomicReferenceArray<>(5);
        /**
         * Linked value, or null when linking failed.
         */
        final Object value;
        /**
         * Linkage failure rethrown on every read.
         */
        final LinkageError error;

        RectLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a holder in the slot unless one is already there, then returns the slot's holder.
         */
        static RectLinker keep(int index, Object value, LinkageError error) {
            // Whichever holder is stored first stays. The read-back gives every thread the same
            // value or error.
            cells.compareAndSet(index, null, new RectLinker(value, error));
            return cells.get(index);
        }

        /**
         * Returns the linked value or rethrows the stored failure.
         */
        Object get() {
            // A cached failure is rethrown on every read, with no retry.
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes a call-site bootstrap and checks the site's type against the requested one.
         */
        static Object bootstrapSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite callSite)) throw new ClassCastException();
                if (!callSite.getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Invokes a constant bootstrap and converts its result to the requested type.
         */
        static Object bootstrapConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // The identity handle for int.class unboxes the result. Any other result type
                // fails and is wrapped as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching linkage error.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError e) return e;
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) e = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) e = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) e = new NoSuchFieldError(cause.getMessage());
            e.initCause(cause.getCause() == null ? cause : cause.getCause());
            return e;
        }

        /**
         * Rethrows any throwable without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Reads a linked int constant, resolving it through the bootstrap on first use.
     */
    private static int readConstant0() {
        RectLinker linked = RectLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = RectLinker.keep(0, RectLinker.bootstrapConstant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -6496446313692437344L, -926856433), null);
            } catch (LinkageError e) {
                linked = RectLinker.keep(0, null, e);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        RectLinker linked = RectLinker.cells.get(1);
        if (linked == null) {
            try {
                // Slot 1 caches the bootstrap handle shared by the four multiplier reads.
                linked = RectLinker.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = RectLinker.keep(1, null, RectLinker.failure(e));
            } catch (LinkageError e) {
                linked = RectLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int readConstant1() {
        RectLinker linked = RectLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = RectLinker.keep(2, RectLinker.bootstrapConstant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -4113494178977694459L, 1596701849), null);
            } catch (LinkageError e) {
                linked = RectLinker.keep(2, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int readConstant2() {
        RectLinker linked = RectLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = RectLinker.keep(3, RectLinker.bootstrapConstant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 6724631536987340316L, 1919995013), null);
            } catch (LinkageError e) {
                linked = RectLinker.keep(3, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int readConstant3() {
        RectLinker linked = RectLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = RectLinker.keep(4, RectLinker.bootstrapConstant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 1569448013610852329L, -1715316627), null);
            } catch (LinkageError e) {
                linked = RectLinker.keep(4, null, e);
            }
        }
        return (int) linked.get();
    }

}
