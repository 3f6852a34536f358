/*
 * insert and valueAt both drop entries whose time is below the caller's cutoff, so the cutoff
 * passed in defines the window. insert then pops back entries whose values are not below the new
 * value before appending, and valueAt reports the head value, or a fixed empty value when nothing
 * remains. Each dropped entry adds a path-specific amount to total, which takeTotal returns and
 * resets. Sizes, per-drop amounts and flags come from static accessors that compute each constant
 * once through a ConstantBootstrap handle and cache it in a shared slot table. State changes
 * without synchronization.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Ring-buffer monotonic queue of (time, value) pairs: entries older than the cutoff
 * are dropped from the front, and entries whose value is not below a newly inserted
 * one are dropped from the back, so the head holds the smallest remaining value.
 */
final class SampleWindow {
    /**
     * Index i of both arrays holds one entry. Wraparound masks with length - 1, which is correct
     * only while the length is a power of two, so the initial sizes and growthFactor must keep it
     * one. Both arrays must also start at the same length, since insert masks both with
     * times.length.
     */
    private long[] times = new long[initialCapacity()];
    private long[] values = new long[initialValuesCapacity()];

    /**
     * Array index of the oldest live entry. Live entries run from head for size slots, wrapping
     * around the end.
     */
    private int head;
    private int size;
    /**
     * Running sum of per-drop amounts since the last takeTotal.
     */
    private long total;

    /**
     * Example, with capacity 4 and nothing expiring. Inserting values 5, 3 and 4 leaves [3, 4],
     * because 5 is popped when 3 arrives. Inserting 4 again pops the old 4 and leaves [3, 4].
     * Expiry checks only the head, so times must be nondecreasing for every expired entry to
     * leave.
     */
    void insert(long time, long value, long cutoff) {
        final int mask = times.length - 1;
        // The scan stops at the first entry whose time is at least the cutoff, so an entry timed
        // exactly at the cutoff stays.
        while (size != 0 && times[head] < cutoff) {
            head = (head + 1) & mask;
            size--;
            total += headAdvanceCost();
        }
        final int tailMask = times.length - 1;
        // The newest entry sits at (head + size - 1) masked. Using >= means an equal value also
        // gives way, so the survivor carries the newer time.
        while (size != 0 && values[(head + size - 1) & tailMask] >= value) {
            size--;
            total += tailDropCost();
        }
        // Growth happens only when the buffer is still full after both pruning loops, so pruning
        // can make room without a resize.
        if (size == times.length) {
            final long[] nextTimes = new long[times.length * growthFactor()];
            final long[] nextValues = new long[nextTimes.length];
            final int currentMask = times.length - 1;
            // Copies in logical order, so the oldest entry lands at index 0 and head can reset to
            // 0. size is unchanged.
            for (int index = 0; index < size; index++) {
                nextTimes[index] = times[(head + index) & currentMask];
                nextValues[index] = values[(head + index) & currentMask];
            }
            times = nextTimes;
            values = nextValues;
            head = 0;
        }
        // The mask is read again because the arrays may have been replaced just above.
        final int slotMask = times.length - 1;
        // size++ uses the old size as the offset, which is the first free slot after the tail.
        final int slot = (head + size++) & slotMask;
        times[slot] = time;
        values[slot] = value;
    }

    /**
     * Drops expired entries as insert does, but does no back pruning. Each value is kept strictly
     * above the values before it, so the head holds the smallest remaining value.
     */
    long valueAt(long cutoff) {
        final int mask = times.length - 1;
        while (size != 0 && times[head] < cutoff) {
            head = (head + 1) & mask;
            size--;
            // Uses its own per-drop amount, so expiry here and expiry in insert can add different
            // amounts to total.
            total += valueAtAdvanceCost();
        }
        // With no entries left, emptyValue() is returned in place of an array value.
        if (size == 0) {
            if (emptyCheck() == 0) {
                while (waitFlag() != 0) { }
            }
            final long emptyValue = emptyValue();
            while (waitFlag() != 0) { }
            return emptyValue;
        } else {
            // The head value is read before the flag check, so both branches return the same
            // value.
            final long headValue = values[head];
            if (returnEarlyFlag() != 0) {
                return headValue;
            } else {
                while (waitFlag() != 0) { }
                return headValue;
            }
        }
    }

    /**
     * Returns the accumulated amount and sets total to resetTotalValue(), so successive calls
     * report per-interval sums.
     */
    long takeTotal() {
        final long takenTotal = total;
        total = resetTotalValue();
        return takenTotal;
    }

    /**
     * Computes the starting times length through the shared bootstrap with int.class, a long and
     * an int, and caches it in slot 0. Every new SampleWindow runs this initializer, but only the
     * first call computes.
     */
    private static int initialCapacity() {
        DynamicObject linked = DynamicObject.entries.get(0);
        // Null means no outcome is stored yet. Concurrent first callers may each compute, but
        // remember keeps only the first stored entry.
        if (linked == null) {
            try {
                linked = DynamicObject.remember(0,
                        DynamicObject.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                -2338531101763734791L,
                                -1415751953),
                        null);
            } catch (LinkageError error) {
                // The failure is cached, so every later construction rethrows the same
                // LinkageError.
                linked = DynamicObject.remember(0, null, error);
            }
        }
        return (int) linked.resolve();
    }

    /**
     * Finds a on ConstantBootstrap with the type (Lookup, String, Class, long, int)Object and
     * caches it in slot 1. Every constant in this class goes through it.
     */
    private static MethodHandle bootstrapHandle() {
        DynamicObject linked = DynamicObject.entries.get(1);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(1,
                        MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Lookup exceptions become the matching LinkageError subtype, so they can be
                // cached alongside other linkage failures.
                linked = DynamicObject.remember(1, null, DynamicObject.failure(error));
            } catch (LinkageError error) {
                linked = DynamicObject.remember(1, null, error);
            }
        }
        return (MethodHandle) linked.resolve();
    }

    /**
     * findStatic needs this to match a's declared type exactly, or it throws
     * NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Initial values length, in slot 2. It must equal initialCapacity, because insert indexes
     * values with masks taken from times.
     */
    private static int initialValuesCapacity() {
        DynamicObject linked = DynamicObject.entries.get(2);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(2,
                        DynamicObject.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                -7588045519079909086L,
                                1979597694),
                        null);
            } catch (LinkageError error) {
                linked = DynamicObject.remember(2, null, error);
            }
        }
        return (int) linked.resolve();
    }

    /**
     * Read once for each entry that expires in insert. After the first call it costs a table read
     * and a null check.
     */
    private static long headAdvanceCost() {
        DynamicObject linked = DynamicObject.entries.get(3);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(3,
                        DynamicObject.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                long.class,
                                -6029923939251784582L,
                                1981970295),
                        null);
            } catch (LinkageError error) {
                linked = DynamicObject.remember(3, null, error);
            }
        }
        return (long) linked.resolve();
    }

    /**
     * Read once for each back entry popped in insert, in slot 4.
     */
    private static long tailDropCost() {
        DynamicObject linked = DynamicObject.entries.get(4);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(4,
                        DynamicObject.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                long.class,
                                -3492315557587064756L,
                                613665394),
                        null);
            } catch (LinkageError error) {
                linked = DynamicObject.remember(4, null, error);
            }
        }
        return (long) linked.resolve();
    }

    /**
     * Multiplies the current length on each resize. It must keep the length a power of two, and
     * the product must stay within int range.
     */
    private static int growthFactor() {
        DynamicObject linked = DynamicObject.entries.get(5);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(5,
                        DynamicObject.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                -2139523315922348212L,
                                1530316495),
                        null);
            } catch (LinkageError error) {
                linked = DynamicObject.remember(5, null, error);
            }
        }
        return (int) linked.resolve();
    }

    /**
     * The per-drop amount for expiry in valueAt, in slot 6.
     */
    private static long valueAtAdvanceCost() {
        DynamicObject linked = DynamicObject.entries.get(6);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(6,
                        DynamicObject.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                long.class,
                                -4870367545521884877L,
                                1551223002),
                        null);
            } catch (LinkageError error) {
                linked = DynamicObject.remember(6, null, error);
            }
        }
        return (long) linked.resolve();
    }

    /**
     * Cached in slot 7 and consulted only when the window is empty.
     */
    private static int emptyCheck() {
        DynamicObject linked = DynamicObject.entries.get(7);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(7,
                        DynamicObject.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                5771083048530475947L,
                                -1919462606),
                        null);
            } catch (LinkageError error) {
                linked = DynamicObject.remember(7, null, error);
            }
        }
        return (int) linked.resolve();
    }

    /**
     * Cached in slot 8 after first use, so every later call returns the same value.
     */
    private static int waitFlag() {
        DynamicObject linked = DynamicObject.entries.get(8);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(8,
                        DynamicObject.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                5118314973516149765L,
                                -319771378),
                        null);
            } catch (LinkageError error) {
                linked = DynamicObject.remember(8, null, error);
            }
        }
        return (int) linked.resolve();
    }

    /**
     * Returned by valueAt whenever no entries remain, and cached in slot 9.
     */
    private static long emptyValue() {
        DynamicObject linked = DynamicObject.entries.get(9);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(9,
                        DynamicObject.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                long.class,
                                6801540249327130248L,
                                1438694155),
                        null);
            } catch (LinkageError error) {
                linked = DynamicObject.remember(9, null, error);
            }
        }
        return (long) linked.resolve();
    }

    /**
     * Chooses between the two equivalent return paths for a non-empty window, and is cached in
     * slot 10.
     */
    private static int returnEarlyFlag() {
        DynamicObject linked = DynamicObject.entries.get(10);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(10,
                        DynamicObject.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                2549660878949988597L,
                                1002145376),
                        null);
            } catch (LinkageError error) {
                linked = DynamicObject.remember(10, null, error);
            }
        }
        return (int) linked.resolve();
    }

    /**
     * The value total restarts from in takeTotal, cached in slot 11.
     */
    private static long resetTotalValue() {
        DynamicObject linked = DynamicObject.entries.get(11);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(11,
                        DynamicObject.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                long.class,
                                7926772034560152612L,
                                -521517457),
                        null);
            } catch (LinkageError error) {
                linked = DynamicObject.remember(11, null, error);
            }
        }
        return (long) linked.resolve();
    }

    /**
     * Caches each resolved dynamic constant per slot, or the linkage error raised while resolving it.
     */
    private static final class DynamicObject {
        /**
         * One slot for each accessor, indices 0 to 11, all in use. Slots are never cleared, so
         * each constant is fixed for the life of the class.
         */
        static final AtomicReferenceArray<DynamicObject> entries = new AtomicReferenceArray<DynamicObject>(12);

        final Object value;
        final LinkageError failure;

        DynamicObject(Object value, LinkageError failure) {
            this.value = value;
            this.failure = failure;
        }

        /**
         * Only an empty slot is filled, so a racing caller gets the first stored entry back rather
         * than its own.
         */
        static DynamicObject remember(int slot, Object value, LinkageError failure) {
            entries.compareAndSet(slot, null, new DynamicObject(value, failure));
            return entries.get(slot);
        }

        /**
         * Returns the stored value, or throws the stored error again on every call.
         */
        Object resolve() {
            if (failure != null) {
                throw failure;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Refuses bootstraps that do not take a Lookup first. The result goes through an identity
         * handle of the requested class, and for long.class or int.class that unboxes it from the
         * Object the bootstrap returns.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Returns a LinkageError cause unchanged. Otherwise it picks the Error counterpart of the
         * reflective exception, falling back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                result = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(failure.getMessage());
            }
            // Chains the original cause, or the exception itself when it has none, under the new
            // error.
            result.initCause(failure.getCause() == null ? failure : failure.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
            throw (T) value;
        }
    }

}
