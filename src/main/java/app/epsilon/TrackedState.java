/*
 * Mutable per-origin state that EventTracker creates on the first DeltaCheckpoint and then updates
 * in place. The player identity, start time, byte snapshot and failure log are fixed at
 * construction. closed, elapsed and pendingElapsed are written directly by EventTracker without
 * locking. reset fills the two counters from constants obtained once from ConstantDecoder.a and
 * cached, together with the decoder handle, in a three-slot array.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class TrackedState {
    /**
     * Holds the identity with its flags replaced by Flags.DEFAULT, not the identity as passed in.
     */
    final Identity source;
    final long startTime;
    /**
     * Built from the constructor argument, whose name hides this field, so the snapshot reflects
     * the player's original flags.
     */
    final ByteInput snapshot;
    /**
     * One log per state, filled by EventTracker only for Failed verdicts and never replaced.
     */
    final FailureLog buffer = new FailureLog();
    /**
     * Set by a CloseAction; while true, flushEntries and countActiveEntries skip this state.
     */
    boolean closed;
    /**
     * Grows by decoded steps in dispatchEvent; reset and resetEntries overwrite it.
     */
    long elapsed;
    /**
     * Grows in removeEvent for task types other than DeltaCheckpoint and CloseAction; resetEntries
     * copies it into elapsed.
     */
    long pendingElapsed;

    TrackedState(Identity source, long startedAt) {
        this.source = source.withFlags(Flags.DEFAULT);
        this.startTime = startedAt;
        this.snapshot = ByteInput.of(source);
    }

    /**
     * elapsed is assigned before the second constant is fetched, so if that fetch throws, elapsed
     * is already reset while pendingElapsed and closed keep their old values.
     */
    void reset() {
        elapsed = resetElapsed();
        pendingElapsed = resetPending();
        closed = false;
    }

    /**
     * Calls the decoder with name "a", long.class and two numbers, caches the boxed result in cell
     * 0 and unboxes it.
     */
    private static long resetElapsed() {
        CallSiteCache site = CallSiteCache.cells.get(0);
        if (site == null) {
            try {
                site = CallSiteCache.keep(0, CallSiteCache.constant(decoderHandle(), MethodHandles.lookup(), "a", long.class, 7017038990882973681L, 610839325), null);
            } catch (LinkageError failure) {
                site = CallSiteCache.keep(0, null, failure);
            }
        }
        return (Long) site.get();
    }

    /**
     * Cell 1 holds the handle shared by both reset constants; it needs a static method a(Lookup,
     * String, Class, long, int) returning Object, and a lookup failure is cached as a
     * LinkageError.
     */
    private static MethodHandle decoderHandle() {
        CallSiteCache handleCache = CallSiteCache.cells.get(1);
        if (handleCache == null) {
            try {
                handleCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", decoderType()), null);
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
    private static MethodType decoderType() { return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class}); }

    /**
     * Same as resetElapsed with name "b" and its own numbers, cached in cell 2.
     */
    private static long resetPending() {
        CallSiteCache site = CallSiteCache.cells.get(2);
        if (site == null) {
            try {
                site = CallSiteCache.keep(2, CallSiteCache.constant(decoderHandle(), MethodHandles.lookup(), "b", long.class, 8484078938359548335L, 412645161), null);
            } catch (LinkageError failure) {
                site = CallSiteCache.keep(2, null, failure);
            }
        }
        return (Long) site.get();
    }

    /**
     * Each slot holds either the built value or the LinkageError from building it; slots 0 to 2
     * belong to resetElapsed, the handle and resetPending.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final LinkageError error;
        final Object value;

        CallSiteCache(Object callSite, LinkageError failure) { this.value = callSite; this.error = failure; }

        static CallSiteCache keep(int index, Object callSite, LinkageError failure) {
            // The first entry stored for an index wins, so threads that race on first use all end
            // up with the same value or the same failure.
            cells.compareAndSet(index, null, new CallSiteCache(callSite, failure));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is rethrown as the same Error instance every time reset runs.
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
         * The decoded value must convert to long.class; a result of another type fails as a
         * ClassCastException wrapped in BootstrapMethodError.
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
         * failures to their Error counterparts and anything else to IncompatibleClassChangeError,
         * using the original cause or the exception itself as the cause.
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
