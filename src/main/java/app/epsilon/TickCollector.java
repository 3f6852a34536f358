/*
 * Turns each Viewport tick into cuts on a ConstraintSolver, writing into the collector list the
 * caller supplies. Per tick it adds a cut on the origin axis at a resolved constant when the tick
 * crosses origin, then cuts on the bound axis at the lower and upper bounds that are not NaN. The
 * constant is resolved once through a bootstrap handle on ConstantDecoder and cached in a two-slot
 * LinkageCache.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class TickCollector {
    /**
     * Private constructor, so the class is only used through its static method.
     */
    private TickCollector() {
    }

    /**
     * Adds up to three cuts per tick in a fixed order: origin, lower, upper. A crossing tick with
     * both bounds set adds three, a non-crossing tick with both bounds NaN adds none, and an empty
     * list adds nothing.
     */
    static void addTicks(ConstraintSolver solver, Bundle axis, List<Viewport> ticks, List collector) {
        for (Viewport tick : ticks) {
            // The origin cut is added on the origin axis; both bound cuts use the bound axis.
            if (tick.crossesOrigin()) {
                solver.addCut(collector, axis.originAxis(), zeroTick(), false);
            }
            // NaN marks a missing bound, so that cut is skipped.
            if (!Double.isNaN(tick.lowerBound())) {
                solver.addCut(collector, axis.boundAxis(), tick.lowerBound(), false);
            }
            // continue skips only the upper cut; this tick's earlier cuts are already in the
            // collector.
            if (Double.isNaN(tick.upperBound())) continue;
            solver.addCut(collector, axis.boundAxis(), tick.upperBound(), false);
        }
    }

    /**
     * Resolved only when a crossing tick is seen, so a failed resolution is thrown from addTicks
     * just for lists that contain one.
     */
    private static double zeroTick() {
        LinkageCache cached = LinkageCache.cells.get(0);
        if (cached == null) {
            try {
                // bootstrapHandle is evaluated first, so its failure is also caught and cached in
                // slot 0.
                cached = LinkageCache.keep(0, LinkageCache.constant(TickCollector.bootstrapHandle(), MethodHandles.lookup(), "a", Double.TYPE, -8657634525838687461L, 1972077066), null);
            }
            catch (LinkageError linkageError) {
                cached = LinkageCache.keep(0, null, linkageError);
            }
        }
        return (Double)cached.get();
    }

    /**
     * Slot 1 holds the ConstantDecoder handle or the error from looking it up.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCache cached = LinkageCache.cells.get(1);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", TickCollector.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // failure maps a reflective exception to a LinkageError so it is cached like the
                // others.
                cached = LinkageCache.keep(1, null, LinkageCache.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                cached = LinkageCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)cached.get();
    }

    /**
     * Bootstrap signature: Lookup, String, Class, long and int, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
        return MethodType.methodType(Object.class, parameters);
    }


    // Per-slot cache of lazily resolved constants and the bootstrap handle, or the error raised while resolving them.
    private static final class LinkageCache {
        /**
         * Two slots: 0 for the origin tick value, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCache keep(int index, Object value, LinkageError error) {
            // The first entry stored wins; later callers, including racing ones, get that entry
            // back.
            cells.compareAndSet(index, null, new LinkageCache(value, error));
            return cells.get(index);
        }

        Object get() {
            // Cached errors are thrown again on every read, with no retry.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // The target type of the returned call site must equal the requested type in
                // arguments[2].
                if (!((CallSite)result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first, before
                // calling it.
                if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // identity of the requested class converts the bootstrap's result, rejecting a
                // mismatched type.
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError cause is returned directly without wrapping.
            if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // Chains the inner cause if there is one, else the reflective exception.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast is erased, so any throwable is rethrown unchecked.
            throw (T) throwable;
        }
    }
}
