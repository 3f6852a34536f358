/*
 * Sorts index ranges into buckets keyed by an int, kept in a caller-supplied list. `addTo` finds
 * or creates the bucket for a key, always feeds the range to that bucket's primary sink, and feeds
 * it to the secondary sink as well when the call's first and second values equal the ones the
 * bucket was created with. The int constants these methods branch on are resolved lazily by
 * calling a static method `a` on `ConstantDecoder` through a method handle. Each result is cached
 * per slot in one shared `AtomicReferenceArray`; a failed resolution is cached as a `LinkageError`
 * and rethrown on every later read.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class KeyBucket {
    /**
     * `key` identifies the bucket within its list. `first` and `second` are fixed when the bucket
     * is created and are compared again on every later `addTo` for the same key.
     */
    final int key, first, second; final InteractAction extra;
    /**
     * `primary` is visited by every `addTo` call for this key. `secondary` is visited only by
     * calls whose first and second values match the bucket's own.
     */
    final IndexSink primary = new IndexSink();
    final IndexSink secondary = new IndexSink();

    /**
     * Private, so buckets are created only through `addTo`, which adds each new one to the list
     * straight away.
     */
    private KeyBucket(int key, int first, int second, InteractAction extra) {
        this.key = key;
        this.first = first;
        this.second = second;
        this.extra = extra;
    }

    /**
     * Same as the full overload, with a null extra.
     */
    static void addTo(List list, int key, int first, int second, FloatIndexSegment index, int start, int end) {
        addTo(list, key, first, second, null, index, start, end);
    }

    /**
     * The list is raw and is read as KeyBucket elements, so any other element type fails the cast
     * during the scan. Example: the list holds a bucket for key 7 created with first=1, second=2.
     * Then `addTo(list, 7, 1, 3, ...)` visits only its primary sink, while `addTo(list, 7, 1, 2,
     * ...)` visits both sinks.
     */
    static void addTo(List list, int key, int first, int second, InteractAction extra, FloatIndexSegment index, int start, int end) {
        KeyBucket cell = null;
        // Linear scan that stops at the first bucket with this key. Because `addTo` only appends
        // when no match exists, the list holds at most one bucket per key as long as nothing else
        // adds to it.
        for (KeyBucket candidate : (List<KeyBucket>) list) {
            if (candidate.key == key) { cell = candidate; break; }
        }
        if (cell == null) {
            // The guard loops here only read cached constants. They never touch the list or the
            // bucket.
            if (probe0() == 0) {
                while (probe1() != 0) { }
            }
            // A new bucket keeps this call's first, second and extra. Later calls with the same
            // key never replace them.
            cell = new KeyBucket(key, first, second, extra);
            list.add(cell);
            if (probe2() == 0) {
                while (probe3() != 0) { }
            }
        } else {
            while (probe3() != 0) { }
        }
        index.visit(cell.primary, start, end);
        // Compares against the values stored when the bucket was created, not those of any earlier
        // call.
        if (cell.first == first && cell.second == second) {
            if (probe0() == 0) {
                while (probe2() != 0) { }
            }
            index.visit(cell.secondary, start, end);
            if (probe3() != 0) {
                return;
            }
        }
        while (probe1() != 0) { }
    }

    // Constants are resolved once through ConstantDecoder; the probe values drive the guard loops above.
    private static int probe0() {
        // Slot 0 holds this probe's value. The first call resolves it, and every later call reuses
        // the cached entry, or rethrows its cached error.
        ConstantPool linked = ConstantPool.cache.get(0);
        if (linked == null) {
            try {
                linked = ConstantPool.keep(0,
                        ConstantPool.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
                        4309936626016672921L, 800773480), null);
            } catch (LinkageError error) {
                // Caching the error means a failed resolution is never retried. Every later call
                // throws the same `LinkageError`.
                linked = ConstantPool.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 1 caches the bootstrap handle shared by all probes, so the reflective lookup of
     * `ConstantDecoder.a` happens at most once per class.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantPool linked = ConstantPool.cache.get(1);
        if (linked == null) {
            try {
                linked = ConstantPool.keep(1,
                        MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into a `LinkageError`, so callers see only
                // one error family.
                linked = ConstantPool.keep(1, null, ConstantPool.failure(error));
            } catch (LinkageError error) {
                linked = ConstantPool.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Describes `(Lookup, String, Class, long, int) -> Object`, which matches the five arguments
     * each probe passes to `constant`.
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
     * Same resolve-once pattern, using slot 2.
     */
    private static int probe1() {
        ConstantPool linked = ConstantPool.cache.get(2);
        if (linked == null) {
            try {
                linked = ConstantPool.keep(2,
                        ConstantPool.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class,
                        -1522842763315883182L, 1641596924), null);
            } catch (LinkageError error) {
                linked = ConstantPool.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same resolve-once pattern, using slot 3.
     */
    private static int probe2() {
        ConstantPool linked = ConstantPool.cache.get(3);
        if (linked == null) {
            try {
                linked = ConstantPool.keep(3,
                        ConstantPool.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class,
                        2132308777016747457L, -1173425547), null);
            } catch (LinkageError error) {
                linked = ConstantPool.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same resolve-once pattern, using slot 4, the last slot of the five-entry cache.
     */
    private static int probe3() {
        ConstantPool linked = ConstantPool.cache.get(4);
        if (linked == null) {
            try {
                linked = ConstantPool.keep(4,
                        ConstantPool.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                        3819637421550134027L, 35172934), null);
            } catch (LinkageError error) {
                linked = ConstantPool.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    // Holds each resolved constant, or the linkage error its resolution failed with.
    private static final class ConstantPool {
        /**
         * Slots map as follows: 0 is `probe0`, 1 is the bootstrap handle, 2 to 4 are `probe1` to
         * `probe3`. A new constant needs a new index and a larger array.
         */
        static final AtomicReferenceArray<ConstantPool> cache = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        ConstantPool(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * `compareAndSet` writes only into an empty slot, and the method then returns whatever the
         * slot holds. When threads race, each of them gets the first stored entry, and later
         * results are discarded.
         */
        static ConstantPool keep(int cell, Object value, LinkageError error) {
            cache.compareAndSet(cell, null, new ConstantPool(value, error));
            return cache.get(cell);
        }

        /**
         * Rethrows the cached error, if there is one, instead of returning a value.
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
         * `arguments[2]` is the requested result class. Running the bootstrap result through
         * `identity` of that class converts it, so a null or wrongly typed result fails here. That
         * failure surfaces as a `BootstrapMethodError`.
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
         * A cause that is already a `LinkageError` is returned as it is. Otherwise the exception
         * is mapped to the matching error type, for example `NoSuchMethodException` to
         * `NoSuchMethodError`, and any other type becomes `IncompatibleClassChangeError`.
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
            // The new error's cause is the original exception's cause, or the exception itself
            // when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
