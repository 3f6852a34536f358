/*
 * Holds at most two value–weight pairs, one per ordering: slot 1 for ordered, slot 0 for
 * unordered. The first write to a slot wins. `set` fills a slot once, and the query methods report
 * which slots are filled and read them back. The three array lengths are constants resolved lazily
 * through a method handle on `ConstantDecoder.a` and cached per slot in a shared
 * `AtomicReferenceArray`. A failed resolution is cached as a `LinkageError`, so every later
 * construction rethrows it. The guard loops in each method read only these cached constants and
 * never touch the arrays.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class SlotPair2 {
    /**
     * `flags[i]` records whether slot i has been written. Only indices 0 and 1 are used, so any
     * array shorter than two makes accesses to slot 1 throw `ArrayIndexOutOfBoundsException`.
     */
    private final boolean[] flags = new boolean[flagCount()];
    /**
     * `values` and `weights` run parallel to `flags`: index 0 is unordered and index 1 is ordered.
     */
    private final float[] values = new float[valueCount()];
    private final float[] weights = new float[weightCount()];

    /**
     * Writes the pair only if its slot is still empty. Example: `set(true, 3f, 0.5f)` followed by
     * `set(true, 4f, 1f)` leaves `getValue(true)` at 3f and `getWeight(true)` at 0.5f.
     */
    void set(boolean ordered, float value, float weight) {
        int slot;
        if (ordered) {
            if (probe3() == 0) {
                while (probe4() != 0) { }
            }
            slot = 1;
        } else {
            slot = 0;
        }
        // An already-filled slot makes the call return without changing anything, so earlier data
        // is never overwritten.
        if (flags[slot]) {
            if (probe5() == 0) {
                while (probe6() != 0) { }
            }
            return;
        }
        // The flag, value and weight are written together, so a set flag always comes with its
        // stored pair.
        flags[slot] = true;
        values[slot] = value;
        weights[slot] = weight;
    }

    /**
     * True only when both the unordered and the ordered slot have been written.
     */
    boolean isComplete() {
        boolean complete;
        if (flags[0] && flags[1]) {
            if (probe3() == 0) {
                while (probe4() != 0) { }
            }
            complete = true;
        } else {
            complete = false;
            if (probe5() != 0) {
                return complete;
            }
        }
        while (probe6() != 0) { }
        return complete;
    }

    /**
     * Returns 0, 1 or 2 by adding one for each filled slot. Example: only the unordered slot is
     * set, so first=1 and second=0, giving 1.
     */
    int countSet() {
        int first;
        if (flags[0]) {
            if (probe3() == 0) {
                while (probe6() != 0) { }
            }
            first = 1;
            while (probe3() != 0) { }
        } else {
            first = 0;
            if (probe4() == 0) {
                while (probe3() != 0) { }
            }
        }
        // Every path below returns `first + second`. The early return and the guard loop do not
        // change the count.
        int second;
        if (flags[1]) {
            second = 1;
        } else {
            second = 0;
            if (probe5() != 0) {
                return first + second;
            }
        }
        while (probe5() != 0) { }
        return first + second;
    }

    /**
     * Reports whether the slot for this ordering has been written.
     */
    boolean isSet(boolean ordered) {
        int slot;
        if (ordered) {
            if (probe4() == 0) {
                while (probe3() != 0) { }
            }
            slot = 1;
        } else {
            slot = 0;
            if (probe5() != 0) {
                return flags[slot];
            }
        }
        while (probe6() != 0) { }
        return flags[slot];
    }

    /**
     * An unwritten slot returns 0f, the array default, which looks the same as a stored 0f. Use
     * `isSet` to tell them apart.
     */
    float getValue(boolean ordered) {
        int slot;
        if (ordered) {
            if (probe4() == 0) {
                while (probe6() != 0) { }
            }
            slot = 1;
        } else {
            slot = 0;
        }
        return values[slot];
    }

    /**
     * Like `getValue`: an unwritten slot returns the default 0f weight.
     */
    float getWeight(boolean ordered) {
        int slot;
        if (ordered) {
            if (probe3() == 0) {
                while (probe4() != 0) { }
            }
            slot = 1;
        } else {
            slot = 0;
            if (probe6() != 0) {
                return weights[slot];
            }
        }
        while (probe5() != 0) { }
        return weights[slot];
    }

    // Constants are resolved once through ConstantDecoder; the probe values drive the guard loops above.
    private static int flagCount() {
        // Slot 0 caches the flag array length. It is resolved on first construction and reused
        // afterwards, including any cached error.
        ConstantPool linked = ConstantPool.cache.get(0);
        if (linked == null) {
            try {
                linked = ConstantPool.keep(0,
                        ConstantPool.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                        -656897420353909659L, 30896091), null);
            } catch (LinkageError error) {
                linked = ConstantPool.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 1 caches the handle to `ConstantDecoder.a`, and every constant in this class is
     * resolved through it.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantPool linked = ConstantPool.cache.get(1);
        if (linked == null) {
            try {
                linked = ConstantPool.keep(1,
                        MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // The reflective exception is converted to a `LinkageError` so it can be cached
                // and rethrown like any other failure.
                linked = ConstantPool.keep(1, null, ConstantPool.failure(error));
            } catch (LinkageError error) {
                linked = ConstantPool.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the five arguments passed to `constant`: lookup, name, requested class, long and
     * int.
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
     * Slot 2 caches the length of the values array.
     */
    private static int valueCount() {
        ConstantPool linked = ConstantPool.cache.get(2);
        if (linked == null) {
            try {
                linked = ConstantPool.keep(2,
                        ConstantPool.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
                        5789895855087667065L, 1734975320), null);
            } catch (LinkageError error) {
                // Once cached, the error makes every later `SlotPair2` construction fail with the
                // same `LinkageError`.
                linked = ConstantPool.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 3 caches the length of the weights array.
     */
    private static int weightCount() {
        ConstantPool linked = ConstantPool.cache.get(3);
        if (linked == null) {
            try {
                linked = ConstantPool.keep(3,
                        ConstantPool.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class,
                        7361396589105878960L, 15251189), null);
            } catch (LinkageError error) {
                linked = ConstantPool.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slots 4 to 7 cache the probe values that the guard loops read.
     */
    private static int probe3() {
        ConstantPool linked = ConstantPool.cache.get(4);
        if (linked == null) {
            try {
                linked = ConstantPool.keep(4,
                        ConstantPool.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class,
                        8060514085317972912L, -1767856253), null);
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
                        -1584094685501659406L, 1242519333), null);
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
                        ConstantPool.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                        2328027907601852168L, -725428596), null);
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
                        ConstantPool.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class,
                        -2639098234107133046L, 47716192), null);
            } catch (LinkageError error) {
                linked = ConstantPool.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    // Holds each resolved constant, or the linkage error its resolution failed with.
    private static final class ConstantPool {
        /**
         * Eight slots: 0 flags length, 1 bootstrap handle, 2 values length, 3 weights length, 4 to
         * 7 `probe3` to `probe6`.
         */
        static final AtomicReferenceArray<ConstantPool> cache = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        ConstantPool(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first entry stored in a slot survives. A thread that loses the `compareAndSet`
         * race returns the winner's entry, not its own.
         */
        static ConstantPool keep(int cell, Object value, LinkageError error) {
            cache.compareAndSet(cell, null, new ConstantPool(value, error));
            return cache.get(cell);
        }

        /**
         * A cached error is thrown on every read, so a failed constant stays failed for the life
         * of the class.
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
         * Rejects a bootstrap whose first parameter is not `Lookup`. It then converts the
         * bootstrap's result to the class in `arguments[2]`, so a result of the wrong type fails
         * as a `BootstrapMethodError`.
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
         * The three checks test disjoint exception types, so at most one replaces the default
         * `IncompatibleClassChangeError`.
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
            // Keeps the deepest known cause: the exception's own cause if it has one, else the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
