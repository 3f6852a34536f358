/*
 * Record of depth, index, style, radius and a start and end value whose only logic, isZero,
 * compares radius exactly with a constant resolved through a bootstrap handle on ConstantDecoder.
 * That constant and the guard values steering isZero's control flow are each resolved once per
 * class and cached in a six-slot LinkageCache, with slot 1 holding the handle. A resolution
 * failure is cached and rethrown from every later isZero call.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record SampleSpan(int depth, int index, Vec3 style, double radius, double start, double end) {
    /**
     * Uses exact double ==, so a NaN radius is never zero and -0.0 and 0.0 compare equal.
     */
    public boolean isZero() {
        boolean result;
        if (this.radius == SampleSpan.zeroRadius()) {
            // Empty loop that runs until spinGuard reads zero; the result is already decided.
            if (SampleSpan.branchGuard() == 0) while (SampleSpan.spinGuard() != 0) {
            }
            result = true;
        } else {
            result = false;
            // Result is false on both paths; the guard only chooses whether the exit loop runs
            // first.
            if (SampleSpan.returnGuard() != 0) return result;
        }
        // Empty loop ending when exitGuard reads zero; it does not change result.
        while (SampleSpan.exitGuard() != 0) {
        }
        return result;
    }

    /**
     * Resolved once as a double and compared with radius on each isZero call.
     */
    private static double zeroRadius() {
        LinkageCache cached = LinkageCache.cells.get(0);
        if (cached == null) {
            try {
                // bootstrapHandle runs first, so a failure to find the handle is also cached in
                // slot 0.
                cached = LinkageCache.keep(0, LinkageCache.constant(SampleSpan.bootstrapHandle(), MethodHandles.lookup(), "a", Double.TYPE, -529747671420063854L, -1595798612), null);
            }
            catch (LinkageError linkageError) {
                cached = LinkageCache.keep(0, null, linkageError);
            }
        }
        return (Double)cached.get();
    }

    /**
     * Shared by every getter of this record through slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCache cached = LinkageCache.cells.get(1);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", SampleSpan.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective lookup failures are mapped to a LinkageError so they can be cached.
                cached = LinkageCache.keep(1, null, LinkageCache.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                cached = LinkageCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)cached.get();
    }

    /**
     * Matches the five arguments each getter passes to constant: Lookup, name, type, long and int.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Chooses whether the spin loop runs on the zero path.
     */
    private static int branchGuard() {
        LinkageCache cached = LinkageCache.cells.get(2);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(2, LinkageCache.constant(SampleSpan.bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, -6702237278478904433L, -1598561171), null);
            }
            catch (LinkageError linkageError) {
                cached = LinkageCache.keep(2, null, linkageError);
            }
        }
        return (Integer)cached.get();
    }

    private static int spinGuard() {
        LinkageCache cached = LinkageCache.cells.get(3);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(3, LinkageCache.constant(SampleSpan.bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, -8881551664405013570L, -1354533390), null);
            }
            catch (LinkageError linkageError) {
                cached = LinkageCache.keep(3, null, linkageError);
            }
        }
        return (Integer)cached.get();
    }

    /**
     * Chooses whether the non-zero path returns before the exit loop.
     */
    private static int returnGuard() {
        LinkageCache cached = LinkageCache.cells.get(4);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(4, LinkageCache.constant(SampleSpan.bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, 3530107393465589501L, -1869134839), null);
            }
            catch (LinkageError linkageError) {
                cached = LinkageCache.keep(4, null, linkageError);
            }
        }
        return (Integer)cached.get();
    }

    private static int exitGuard() {
        LinkageCache cached = LinkageCache.cells.get(5);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(5, LinkageCache.constant(SampleSpan.bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, -7116123342362022299L, 700222554), null);
            }
            catch (LinkageError linkageError) {
                cached = LinkageCache.keep(5, null, linkageError);
            }
        }
        return (Integer)cached.get();
    }


    // Per-slot cache of lazily resolved constants and the bootstrap handle, or the error raised while resolving them.
    private static final class LinkageCache {
        /**
         * Six slots: 0 for the zero radius, 1 for the handle, 2 to 5 for the guards.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray(6);
        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCache keep(int index, Object value, LinkageError error) {
            // Losing a compareAndSet race is harmless: the winner's entry is returned to every
            // caller.
            cells.compareAndSet(index, null, new LinkageCache(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on each read, so failure is permanent for that slot.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                // Anything other than a CallSite is rejected before its type is checked.
                if (!(result instanceof CallSite)) throw new ClassCastException();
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
                if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // Invokes the bootstrap and converts its result to the class in arguments[2], so a
                // wrong result type fails here.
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
            // Reuses a LinkageError cause directly; otherwise the mapping below picks the Error
            // type.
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
            // Chains the inner cause when present, otherwise the reflective exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The erased cast lets any throwable escape without being declared.
            throw (T) throwable;
        }
    }
}
