/*
 * Point4 is a two-int value record with two shared constants, ORIGIN and UNIT, which are built
 * when the class initializes. Their four coordinates come from helpers that resolve an int through
 * a bootstrap handle on ConstantDecoder.a on first use. Each helper caches the value, or the
 * LinkageError it produced, in a fixed slot of ConstantLinkage.cells. The handle lives in slot 1
 * and is looked up by whichever helper runs first. A failure in any of the four propagates out of
 * Point4's static initialization.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

record Point4(int x, int y) {
    /**
     * Arguments are evaluated left to right, so originX fills slot 0 and, through bootstrapMethod,
     * slot 1 before originY fills slot 2.
     */
    static final Point4 ORIGIN = new Point4(originX(), originY());
    /**
     * Built after ORIGIN, so slot 1 already holds the handle when unitX and unitY fill slots 3 and
     * 4.
     */
    static final Point4 UNIT = new Point4(unitX(), unitY());

    /**
     * Resolves the x coordinate of ORIGIN through slot 0, with the name d and the type int.
     */
    private static int originX() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(0);
        // An empty slot means nothing has been resolved yet. If another thread stores first, keep
        // hands back that thread's entry.
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(bootstrapMethod(), MethodHandles.lookup(), "d", int.class, 5937236041006420142L,
                        -1357837999), null);
            } catch (LinkageError linkageFailure) {
                // The failure is stored like a value, so the bootstrap is never retried for this
                // slot.
                linkage = ConstantLinkage.keep(0, null, linkageFailure);
            }
        }
        // Unboxes the cached Integer, or rethrows the cached error.
        return (int) linkage.get();
    }

    /**
     * Resolves the x coordinate of UNIT through slot 3, with the name b.
     */
    private static int unitX() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(3,
                        ConstantLinkage.constant(bootstrapMethod(), MethodHandles.lookup(), "b", int.class, -4360213877497915074L,
                        -1559055550), null);
            } catch (LinkageError linkageFailure) {
                linkage = ConstantLinkage.keep(3, null, linkageFailure);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Resolves the y coordinate of UNIT through slot 4, with the name c.
     */
    private static int unitY() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(bootstrapMethod(), MethodHandles.lookup(), "c", int.class, -4065323318833340521L,
                        320543934), null);
            } catch (LinkageError linkageFailure) {
                linkage = ConstantLinkage.keep(4, null, linkageFailure);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Resolves the y coordinate of ORIGIN through slot 2, with the name a.
     */
    private static int originY() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(bootstrapMethod(), MethodHandles.lookup(), "a", int.class, 302894893193965361L,
                        -1564582195), null);
            } catch (LinkageError linkageFailure) {
                linkage = ConstantLinkage.keep(2, null, linkageFailure);
            }
        }
        return (int) linkage.get();
    }

    // Caches each lazily resolved constant, or the linkage failure it produced, in its own slot.
    private static final class ConstantLinkage {
        /**
         * Five slots: 0, 2, 3 and 4 hold coordinates and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Compare-and-set from null makes the first stored entry final for its slot, and the
         * returned entry is that winner.
         */
        static ConstantLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new ConstantLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts only a CallSite whose target type equals arguments[2]. Other results and checked
         * throwables end up as BootstrapMethodError.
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
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Rejects a bootstrap without a leading Lookup parameter. It then converts the result
         * through identity for the requested class, so a result that cannot convert to int fails.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Picks the LinkageError matching the reflective failure: IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError otherwise. An
         * existing LinkageError cause is reused directly.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError linkage) {
                return linkage;
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            // The cause chain keeps the underlying cause when present, otherwise the reflective
            // exception.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * Rethrows any throwable unchecked through the generic cast, and its return type allows
         * throw pass(e) at call sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Looks up ConstantDecoder.a with the five-parameter bootstrap signature and caches the handle
     * in slot 1.
     */
    private static MethodHandle bootstrapMethod() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object method = lookup.findStatic(ConstantDecoder.class, "a", MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class}));
                linkage = ConstantLinkage.keep(1, method, null);
            } catch (ReflectiveOperationException reflectiveFailure) {
                // Conversion through failure keeps the stored error a LinkageError.
                linkage = ConstantLinkage.keep(1, null, ConstantLinkage.failure(reflectiveFailure));
            } catch (LinkageError mirrorFailure) {
                linkage = ConstantLinkage.keep(1, null, mirrorFailure);
            }
        }
        return (MethodHandle) linkage.get();
    }
}
