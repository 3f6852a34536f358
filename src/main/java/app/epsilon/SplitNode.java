/*
 * Splits a range of a `FloatIndexSegment` by halving until each piece's first and last values fall
 * in the same bin at this depth, then hands each piece to a sink chosen by its key. `split` drives
 * the recursion and `collect` does the grouping: it looks the key up in `keys` and uses the
 * `IndexSink` at the same position in `buckets`, appending a new pair when the key is new. Both
 * lists grow only in `collect`, which keeps them the same length. The list capacities and the
 * progress limit are constants resolved lazily through a method handle on `ConstantDecoder.a` and
 * cached per slot. A failed resolution is cached and rethrown on every later read.
 */
package app.epsilon;

import ac.epsilon.Progress;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Groups ranges of an FloatIndexSegment into buckets by key at this depth. keys and buckets are parallel
 * lists, so keys.get(i) belongs to buckets.get(i).
 */
final class SplitNode {
    /**
     * The depth passed to `DoubleMath.binOf` and `keyOf`, so every node buckets at one fixed
     * granularity.
     */
    final int depth;
    /**
     * The resolved values are only initial capacities. Both lists grow past them as keys are
     * added.
     */
    final List keys = new ArrayList<>(keysCapacity());
    final List buckets = new ArrayList<>(bucketsCapacity());
    /**
     * Passed to `Progress.setLimit` on every call to `split`.
     */
    final StepCounter source;

    SplitNode(int depth, StepCounter source) {
        this.depth = depth;
        this.source = source;
    }

    /**
     * Requires start < end, since `valueAt(start)` and `valueAt(end - 1)` are read straight away.
     * Example: for (0, 8) with differing end bins, it recurses into (0, 4) and (4, 8), and so on,
     * until a piece has one element or matching end bins.
     */
    void split(FloatIndexSegment index, int start, int end) {
        // Runs on every recursive entry, so the limit is set again for each piece, always with the
        // same resolved value.
        Progress.setLimit(source, limit());
        int startBin = DoubleMath.binOf(index.valueAt(start), depth);
        // Only the two end values are compared. Values between them are not checked, and the whole
        // piece goes to the bucket of its first value's key.
        if (end - start == 1 || startBin == DoubleMath.binOf(index.valueAt(end - 1), depth)) {
            collect(index, start, end);
        } else {
            // The unsigned shift gives the correct midpoint for non-negative bounds even when
            // `start + end` overflows an int. For two or more elements, both halves are non-empty.
            int mid = (start + end) >>> 1;
            split(index, start, mid);
            split(index, mid, end);
        }
    }

    /**
     * The key comes from the first value of the range only.
     */
    void collect(FloatIndexSegment index, int start, int end) {
        int key = DoubleMath.keyOf(index.valueAt(start), depth);
        // The int is boxed, and `indexOf` compares by `equals`, so keys match by numeric value.
        // The search is linear in the number of keys.
        int bucketIndex = keys.indexOf(key);
        if (bucketIndex < 0) {
            if (probe3() == 0) {
                while (probe4() != 0) { }
            }
            // Adding the key and its sink one after the other keeps `keys.get(i)` paired with
            // `buckets.get(i)`.
            keys.add(key);
            buckets.add(new IndexSink());
            // The new pair sits at the end of both lists, so its index is size − 1.
            bucketIndex = buckets.size() - 1;
            // On both the early-return path and the fall-through, the range is visited exactly
            // once, into the same bucket.
            if (probe5() != 0) {
                index.visit((IndexSink) buckets.get(bucketIndex), start, end);
                return;
            }
        }
        while (probe6() != 0) { }
        index.visit((IndexSink) buckets.get(bucketIndex), start, end);
    }

    // Constants are resolved once through ConstantDecoder; the probe values drive the guard loops above.
    private static int keysCapacity() {
        // Slot 0 caches the initial capacity of `keys`. It is resolved on first construction, and
        // a cached error makes later constructions fail.
        ConstantPool linked = ConstantPool.cache.get(0);
        if (linked == null) {
            try {
                linked = ConstantPool.keep(0,
                        ConstantPool.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                        -3187538298813189214L, -1173425547), null);
            } catch (LinkageError error) {
                linked = ConstantPool.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 1 caches the handle to `ConstantDecoder.a`, shared by every constant in this class.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantPool linked = ConstantPool.cache.get(1);
        if (linked == null) {
            try {
                linked = ConstantPool.keep(1,
                        MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Maps the reflective exception to a `LinkageError` so it is cached and rethrown
                // the same way as the other failures.
                linked = ConstantPool.keep(1, null, ConstantPool.failure(error));
            } catch (LinkageError error) {
                linked = ConstantPool.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the arguments each resolver passes: lookup, name, requested class, long and int.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
                MethodHandles.Lookup.class,
                String.class,
                Class.class,
                long.class,
                int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 2 caches the initial capacity of `buckets`.
     */
    private static int bucketsCapacity() {
        ConstantPool linked = ConstantPool.cache.get(2);
        if (linked == null) {
            try {
                linked = ConstantPool.keep(2,
                        ConstantPool.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
                        3557461045174783472L, -1897464873), null);
            } catch (LinkageError error) {
                linked = ConstantPool.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 3 asks for `long.class`, so `constant` converts the bootstrap result to a long before
     * it is boxed and cached.
     */
    private static long limit() {
        ConstantPool linked = ConstantPool.cache.get(3);
        if (linked == null) {
            try {
                linked = ConstantPool.keep(3,
                        ConstantPool.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class,
                        197474018017013932L, 25964804), null);
            } catch (LinkageError error) {
                linked = ConstantPool.keep(3, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Slots 4 to 7 cache the probe values the guard loops in `collect` read.
     */
    private static int probe3() {
        ConstantPool linked = ConstantPool.cache.get(4);
        if (linked == null) {
            try {
                linked = ConstantPool.keep(4,
                        ConstantPool.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class,
                        8371298282277551037L, 30896091), null);
            } catch (LinkageError error) {
                linked = ConstantPool.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int probe4() {
        ConstantPool linked = ConstantPool.cache.get(5);
        if (linked == null) {
            try {
                linked = ConstantPool.keep(5,
                        ConstantPool.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
                        6089639777041030264L, -1074917765), null);
            } catch (LinkageError error) {
                linked = ConstantPool.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int probe5() {
        ConstantPool linked = ConstantPool.cache.get(6);
        if (linked == null) {
            try {
                linked = ConstantPool.keep(6,
                        ConstantPool.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class,
                        -8270918542305125405L, 437650565), null);
            } catch (LinkageError error) {
                linked = ConstantPool.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int probe6() {
        ConstantPool linked = ConstantPool.cache.get(7);
        if (linked == null) {
            try {
                linked = ConstantPool.keep(7,
                        ConstantPool.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                        -4619034716253128626L, -861679496), null);
            } catch (LinkageError error) {
                linked = ConstantPool.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    // Holds each resolved constant, or the linkage error its resolution failed with.
    private static final class ConstantPool {
        /**
         * Eight slots: 0 keys capacity, 1 bootstrap handle, 2 buckets capacity, 3 progress limit,
         * 4 to 7 `probe3` to `probe6`.
         */
        static final AtomicReferenceArray<ConstantPool> cache = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        ConstantPool(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * `compareAndSet` stores only into an empty slot, so racing resolvers all end up returning
         * the first stored entry.
         */
        static ConstantPool keep(int cell, Object value, LinkageError error) {
            cache.compareAndSet(cell, null, new ConstantPool(value, error));
            return cache.get(cell);
        }

        /**
         * Returns the cached value, or throws the cached error again on every call.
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
         * Validates that the bootstrap takes a `Lookup` first, invokes it, and converts the result
         * to the class in `arguments[2]`. A mismatch becomes a `BootstrapMethodError`.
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
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns an existing `LinkageError` cause as it is. Otherwise it picks
         * `IllegalAccessError`, `NoSuchMethodError` or `NoSuchFieldError` by exception type,
         * falling back to `IncompatibleClassChangeError`, and attaches the deepest known cause.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
