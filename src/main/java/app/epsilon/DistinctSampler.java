/*
 * Keeps the distinct offsets of incoming samples from origin in a growable float array, filled by
 * addSample and read back by getSortedValues as a sorted copy. Each threshold, the starting
 * capacity, the growth factor and the guard values that steer addSample's control flow come from
 * private static getters. Each getter resolves a typed constant once through a bootstrap handle on
 * ConstantDecoder and caches it in its own LinkageCache slot. Every getter evaluates
 * bootstrapHandle first, so slot 1 holds the handle or its error before any other slot is filled.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Collects the distinct float offsets from origin in first-seen order and charges the sink with the
 * comparisons each sample's scan makes. There is no locking, so size and values must not be updated from two
 * threads at once.
 */
final class DistinctSampler {
    /**
     * Subtracted from each sample before narrowing, so every stored value is an offset from this
     * point.
     */
    private final double origin;
    /**
     * Upper cutoff: an offset strictly above it is rejected, neither stored nor charged.
     */
    private final float tolerance;
    /**
     * An offset exactly equal to this is accepted without being stored or charged to the sink.
     */
    private final float target;
    private final StepCounter sink;
    /**
     * Only the first size slots hold samples; the initial length is the resolved initialCapacity
     * constant.
     */
    private float[] values = new float[initialCapacity()];
    /**
     * Count of distinct offsets stored, which is also the index of the next free slot.
     */
    private int size;

    DistinctSampler(double origin, float tolerance, float target, StepCounter sink) {
        this.origin = origin;
        this.tolerance = tolerance;
        this.target = target;
        this.sink = sink;
    }

    /**
     * Returns false only when the offset exceeds tolerance; offsets below limit, equal to target,
     * duplicates and new values all return true. A NaN offset fails every comparison, so it passes
     * both checks, matches nothing stored and is appended on each call.
     */
    boolean addSample(double sampleValue) {
        // Subtraction is done in double and then narrowed, so distinct samples close to each other
        // can map to the same float and count as one value.
        float relative = (float) (sampleValue - this.origin);
        // Offsets below the resolved limit skip storage and charging and fall through to the final
        // return true.
        if (!(relative < limit())) {
            // Empty loop that runs until spinGuard reads zero; it changes no sampler state.
            if (branchGuard() == 0) while (spinGuard() != 0) {
            }
            if (relative != this.target) {
                if (relative > this.tolerance) {
                    if (branchGuard() == 0) while (spinGuard() != 0) {
                    }
                    return false;
                }
                // Linear scan of the filled prefix with float ==, so 0.0f and -0.0f are treated as
                // the same value.
                for (int index = 0; index < this.size; ++index) {
                    if (this.values[index] == relative) {
                        // A hit charges the comparisons made, so a match in slot 0 charges 1.
                        this.sink.addP(index + 1);
                        return true;
                    }
                }
                // A miss charges one comparison per stored value. For example, with 3 stored values
                // it charges 3, and the new value then goes into slot 3.
                this.sink.addP(this.size);
                // Growth only happens when every slot is used; the new length is size multiplied
                // by the resolved growth factor.
                if (this.size == this.values.length) {
                    if (resizeGuard() == 0) while (resizeGuard() != 0) {
                    }
                    this.values = Arrays.copyOf(this.values, this.size * growthFactor());
                }
                // Writes into the old size slot and then advances size, so values[0..size) keeps
                // first-seen order.
                this.values[this.size++] = relative;
                return true;
            }
            // Target match: both the early return and the path through the exit loop yield true.
            if (branchGuard() != 0) return true;
        }
        while (exitGuard() != 0) {
        }
        return true;
    }

    /**
     * Copies only the filled prefix, so internal order and spare capacity are untouched and the
     * caller owns the result; Arrays.sort puts -0.0f before 0.0f and NaN last.
     */
    float[] getSortedValues() {
        float[] sortedValues = Arrays.copyOf(this.values, this.size);
        Arrays.sort(sortedValues);
        return sortedValues;
    }

    /**
     * Runs during field initialisation, so a cached resolution error surfaces as a LinkageError
     * from the constructor.
     */
    private static int initialCapacity() {
        LinkageCache cached = LinkageCache.cells.get(0);
        // Two threads may both resolve, but keep lets only the first install its entry and both
        // read that one back.
        if (cached == null) {
            try {
                cached = LinkageCache.keep(0, LinkageCache.constant(DistinctSampler.bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, -4386351448637203939L, -1989693910), null);
            }
            catch (LinkageError linkageError) {
                // Failures are cached as well, so later calls rethrow the same error instead of
                // retrying.
                cached = LinkageCache.keep(0, null, linkageError);
            }
        }
        return (Integer)cached.get();
    }

    /**
     * The handle found here is shared by every constant getter of this class through slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCache cached = LinkageCache.cells.get(1);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", DistinctSampler.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective lookup failures are turned into a matching LinkageError so they can
                // be cached and rethrown like the others.
                cached = LinkageCache.keep(1, null, LinkageCache.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                cached = LinkageCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)cached.get();
    }

    /**
     * Five parameters matching the Lookup, name, type, long and int that each getter passes to
     * constant.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Float threshold read on every addSample call; offsets strictly below it are ignored.
     */
    private static float limit() {
        LinkageCache cached = LinkageCache.cells.get(2);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(2, LinkageCache.constant(DistinctSampler.bootstrapHandle(), MethodHandles.lookup(), "b", Float.TYPE, -5920313926352256138L, -918130451), null);
            }
            catch (LinkageError linkageError) {
                cached = LinkageCache.keep(2, null, linkageError);
            }
        }
        return ((Float)cached.get()).floatValue();
    }

    private static int branchGuard() {
        LinkageCache cached = LinkageCache.cells.get(3);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(3, LinkageCache.constant(DistinctSampler.bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, 6996848075965679191L, 481873339), null);
            }
            catch (LinkageError linkageError) {
                cached = LinkageCache.keep(3, null, linkageError);
            }
        }
        return (Integer)cached.get();
    }

    private static int spinGuard() {
        LinkageCache cached = LinkageCache.cells.get(4);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(4, LinkageCache.constant(DistinctSampler.bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, 4362429340293271563L, 442677767), null);
            }
            catch (LinkageError linkageError) {
                cached = LinkageCache.keep(4, null, linkageError);
            }
        }
        return (Integer)cached.get();
    }

    /**
     * Read only when the array is full, just before growing.
     */
    private static int resizeGuard() {
        LinkageCache cached = LinkageCache.cells.get(5);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(5, LinkageCache.constant(DistinctSampler.bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, 5108376533779318700L, -1220980105), null);
            }
            catch (LinkageError linkageError) {
                cached = LinkageCache.keep(5, null, linkageError);
            }
        }
        return (Integer)cached.get();
    }

    /**
     * Multiplier applied to size when the array grows.
     */
    private static int growthFactor() {
        LinkageCache cached = LinkageCache.cells.get(6);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(6, LinkageCache.constant(DistinctSampler.bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, 7161506916197213431L, 2042148849), null);
            }
            catch (LinkageError linkageError) {
                cached = LinkageCache.keep(6, null, linkageError);
            }
        }
        return (Integer)cached.get();
    }

    private static int exitGuard() {
        LinkageCache cached = LinkageCache.cells.get(7);
        if (cached == null) {
            try {
                cached = LinkageCache.keep(7, LinkageCache.constant(DistinctSampler.bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, -8453977033079153393L, 86530282), null);
            }
            catch (LinkageError linkageError) {
                cached = LinkageCache.keep(7, null, linkageError);
            }
        }
        return (Integer)cached.get();
    }


    // Per-slot cache of lazily resolved constants and the bootstrap handle, or the error raised while resolving them.
    private static final class LinkageCache {
        /**
         * Eight slots: slot 1 holds the bootstrap handle, slots 0 and 2 to 7 the resolved
         * constants.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray(8);
        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first writer win; a losing caller receives the
         * winner's entry.
         */
        static LinkageCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCache(value, error));
            return cells.get(index);
        }

        Object get() {
            // A failed slot rethrows the same error on every read and is never retried.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                // Requires a CallSite whose target type equals the type passed in arguments[2].
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // Passing the result through identity of arguments[2] converts it to the requested
                // type, so a mismatched result fails here and is wrapped below.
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
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // matching Error, defaulting to IncompatibleClassChangeError.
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
            // Keeps the inner cause when there is one, otherwise the reflective exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is erased, so any throwable leaves unchecked; the return type only
            // lets callers write throw pass(...).
            throw (T) throwable;
        }
    }
}
