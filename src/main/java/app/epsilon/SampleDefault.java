/*
 * Gives each new instance an initialValue double that is resolved once per class through a
 * bootstrap handle on ConstantDecoder. The constant sits in slot 0 and the handle in slot 1 of a
 * two-slot LinkageCache, and a resolution failure is cached and rethrown on each later
 * construction.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class SampleDefault {
    /**
     * Assigned on every construction from the cached constant, so instances start equal but each
     * field can be changed on its own.
     */
    double initialValue = SampleDefault.defaultValue();

    /**
     * First call resolves and caches; later calls unbox the cached Double without invoking the
     * bootstrap again.
     */
    private static double defaultValue() {
        LinkageCache cached = LinkageCache.cells.get(0);
        if (cached == null) {
            try {
                // The bootstrap handle is fetched before constant runs, so its own failure is
                // caught here and stored in slot 0 too.
                cached = LinkageCache.keep(0, LinkageCache.constant(SampleDefault.bootstrapHandle(), MethodHandles.lookup(), "a", Double.TYPE, -1999368115518100840L, 1362779194), null);
            }
            catch (LinkageError linkageError) {
                cached = LinkageCache.keep(0, null, linkageError);
            }
        }
        return (Double)cached.get();
    }

    /**
     * Slot 1 holds either the ConstantDecoder handle or the error from looking it up.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCache cached = LinkageCache.cells.get(1);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", SampleDefault.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures become a LinkageError through failure so the same
                // catch-and-cache path applies.
                cached = LinkageCache.keep(1, null, LinkageCache.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                cached = LinkageCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)cached.get();
    }

    /**
     * Signature the bootstrap must have: Lookup, String, Class, long and int, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
        return MethodType.methodType(Object.class, parameters);
    }


    // Per-slot cache of lazily resolved constants and the bootstrap handle, or the error raised while resolving them.
    private static final class LinkageCache {
        /**
         * Two slots: 0 for initialValue, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCache keep(int index, Object value, LinkageError error) {
            // Only the first entry stored for a slot survives, so racing threads agree on one
            // result.
            cells.compareAndSet(index, null, new LinkageCache(value, error));
            return cells.get(index);
        }

        Object get() {
            // Rethrows the stored error on every read, so a failed resolution stays failed.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // The call site's target type must equal the type given as the third argument.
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
                // Rejects a bootstrap whose first parameter is not a Lookup before invoking it.
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // The identity handle converts the bootstrap result to the requested class,
                // failing on a mismatch.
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
            // A LinkageError cause is reused directly; other causes are mapped by exception type
            // below.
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
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Erasure turns this cast into a no-op, so checked throwables leave without a throws
            // clause.
            throw (T) throwable;
        }
    }
}
