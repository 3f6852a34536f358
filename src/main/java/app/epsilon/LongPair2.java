/*
 * Immutable pair of long values with a shared DEFAULT instance built during class initialization
 * from two constants returned by ConstantDecoder.a. The decoder handle and each constant are
 * fetched once and kept in a three-slot array where the first stored entry wins. A LinkageError
 * from the lookup or the decoding is stored too and rethrown on every later read.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record LongPair2(long first, long second) {
    /**
     * Built in the static initializer: the first constant is fetched before the second, and the
     * first fetch also loads the decoder handle. A LinkageError thrown here escapes class
     * initialization, after which any further use of LongPair2 fails with NoClassDefFoundError.
     */
    public static final LongPair2 DEFAULT = new LongPair2(firstConstant(), secondConstant());

    /**
     * Calls the decoder with name "d", long.class and two numbers, caches the boxed result in cell
     * 0 and unboxes it.
     */
    private static long firstConstant() {
        CallSiteCache site = CallSiteCache.cells.get(0);
        if (site == null) {
            try {
                site = CallSiteCache.keep(0, CallSiteCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, 1103748955458915527L, -1211943495), null);
            } catch (LinkageError failure) {
                site = CallSiteCache.keep(0, null, failure);
            }
        }
        return (Long) site.get();
    }

    /**
     * Cell 1 holds the decoder handle used by both constants; it needs a static method a(Lookup,
     * String, Class, long, int) returning Object. A reflective failure is turned into a
     * LinkageError and cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache handleCache = CallSiteCache.cells.get(1);
        if (handleCache == null) {
            try {
                handleCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                handleCache = CallSiteCache.keep(1, null, CallSiteCache.failure(failure));
            } catch (LinkageError failure) {
                handleCache = CallSiteCache.keep(1, null, failure);
            }
        }
        return (MethodHandle) handleCache.get();
    }

    /**
     * Decoder signature: Lookup, name, requested class and two numbers, returning Object.
     */
    private static MethodType bootstrapType() { return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class}); }

    /**
     * Same as firstConstant with name "a" and its own numbers, cached in cell 2.
     */
    private static long secondConstant() {
        CallSiteCache site = CallSiteCache.cells.get(2);
        if (site == null) {
            try {
                site = CallSiteCache.keep(2, CallSiteCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, 1027295804293549789L, -1727712208), null);
            } catch (LinkageError failure) {
                site = CallSiteCache.keep(2, null, failure);
            }
        }
        return (Long) site.get();
    }

    /**
     * Each slot holds either the built value or the LinkageError from building it; slots 0 to 2
     * belong to firstConstant, the handle and secondConstant.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final LinkageError error;
        final Object value;

        CallSiteCache(Object callSite, LinkageError failure) { this.value = callSite; this.error = failure; }

        static CallSiteCache keep(int index, Object callSite, LinkageError failure) {
            // The first entry stored for an index wins, and a thread that loses the race returns
            // the winner's entry instead of its own.
            cells.compareAndSet(index, null, new CallSiteCache(callSite, failure));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is rethrown as the same Error instance each time.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Rejects a handle without a leading Lookup or with fewer than two parameters. The decoded
         * value must convert to the class at arguments[2], here long.class, so anything but a Long
         * fails as a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Keeps a LinkageError cause as is; otherwise maps access, method and field lookup
         * failures to their Error counterparts and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
