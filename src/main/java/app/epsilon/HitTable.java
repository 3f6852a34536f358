/*
 * Counts how often each string key is seen and returns the counts as a map sorted by key. The
 * table is a fixed-size open-addressed pair of parallel key and count arrays. Every array length,
 * slot mask, probe limit and per-hit increment that record() and snapshot() use is an int or long
 * fetched at run time from ConstantDecoder.a through a looked-up method handle. Each of these is
 * decoded on first use and held in an eight-cell atomic cache shared by every instance. record()
 * writes a key and its count at the same index, and snapshot() reads both arrays back at that
 * index.
 */
package app.epsilon;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class HitTable {
    private static final int tableSize = linkedValue0();

    /**
     * keys and counts are parallel: the count for keys[i] lives in counts[i], and a null key marks
     * a free slot whose count stays at zero.
     */
    private final String[] keys = new String[linkedValue1()];

    private final long[] counts = new long[linkedValue2()];

    // Open addressing with linear probing; a key is dropped once every slot has been probed.
    void record(String key) {
        // i counts probes, so the loop stops after linkedValue1() slots even when every slot holds
        // some other key.
        int i = 0;
        // Masking the hash picks the start slot, and a non-negative mask also clears the sign bit,
        // so a negative hashCode still gives a non-negative index. A null key throws
        // NullPointerException here, before anything is stored.
        int slot = key.hashCode() & linkedValue3();

        while (i < linkedValue1()) {
            // A free slot is claimed for this key, so the equals test below then matches and the
            // first hit is counted in the same pass.
            if (keys[slot] == null) {
                keys[slot] = key;
            }

            // Only an exact equals match adds to a count; a different key in the slot moves the
            // search on to the next slot.
            if (keys[slot].equals(key)) {
                counts[slot] += linkedValue4();
                return;
            }

            i++;
            // + binds tighter than &, so this is (slot + 1) & mask: the probe steps forward and
            // wraps. For example, if the mask were 7, slot 7 would go back to 0.
            slot = slot + 1 & linkedValue5();
        }
    }

    Map snapshot() {
        // A fresh TreeMap on each call orders entries by the keys' natural String order. Counts go
        // in boxed as Long, and later record() calls do not change a map already returned.
        Map map = new TreeMap();

        // Free slots are skipped, so a key that was never recorded never appears in the map.
        for (int i = 0; i < linkedValue6(); i++) {
            if (keys[i] != null) {
                map.put(keys[i], counts[i]);
            }
        }

        return map;
    }

    // Each linked value is decoded once through ConstantDecoder; the value or the linkage failure is cached.
    private static int linkedValue0() {
        // Cell 0 belongs to this value. A non-null entry means an earlier call already decoded it
        // or failed, so nothing is decoded twice.
        TableLinkCache linked = TableLinkCache.cells.get(0);
        if (linked == null) {
            try {
                // The decoder gets this class's lookup, a one-letter name, int.class and two
                // numeric arguments. Any LinkageError, including one rethrown by
                // bootstrapHandle(), is stored in this cell, so later calls throw it again.
                linked = TableLinkCache.keep(0, TableLinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -1627046289306416012L, 1174290171), null);
            } catch (java.lang.LinkageError error) {
                linked = TableLinkCache.keep(0, null, error);
            }
        }
        // The cast unboxes the cached Integer; if the cell holds an error, get() throws it
        // instead.
        return (int) linked.get();
    }

    /**
     * Looks up static ConstantDecoder.a once and keeps the handle in cell 1, which every
     * linkedValueN() shares. A failed lookup is cached, so each later value request fails with
     * that same error.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        TableLinkCache linked = TableLinkCache.cells.get(1);
        if (linked == null) {
            try {
                linked = TableLinkCache.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                // findStatic's reflective failures are checked exceptions, so failure() turns them
                // into a LinkageError that can be cached and caught by the callers' LinkageError
                // handlers.
                linked = TableLinkCache.keep(1, null, TableLinkCache.failure(error));
            } catch (java.lang.LinkageError error) {
                linked = TableLinkCache.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // The type (Lookup, String, Class, long, int) returning Object must match the decoder's
        // declared signature exactly, or findStatic fails with NoSuchMethodException.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int linkedValue1() {
        // Cell 2 holds the value used both as the keys length and as the probe limit in record().
        TableLinkCache linked = TableLinkCache.cells.get(2);
        if (linked == null) {
            try {
                linked = TableLinkCache.keep(2, TableLinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 8593930334621016825L, -1321836214), null);
            } catch (java.lang.LinkageError error) {
                linked = TableLinkCache.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedValue2() {
        // Cell 3 holds the length of counts.
        TableLinkCache linked = TableLinkCache.cells.get(3);
        if (linked == null) {
            try {
                linked = TableLinkCache.keep(3, TableLinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 5513094172789521667L, 1008568639), null);
            } catch (java.lang.LinkageError error) {
                linked = TableLinkCache.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedValue3() {
        // Cell 4 holds the mask that picks record()'s start slot.
        TableLinkCache linked = TableLinkCache.cells.get(4);
        if (linked == null) {
            try {
                linked = TableLinkCache.keep(4, TableLinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -9208159619654961489L, 824755266), null);
            } catch (java.lang.LinkageError error) {
                linked = TableLinkCache.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static long linkedValue4() {
        // Cell 5 is the one long value: the amount each hit adds to a count.
        TableLinkCache linked = TableLinkCache.cells.get(5);
        if (linked == null) {
            try {
                linked = TableLinkCache.keep(5, TableLinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, 3345205591969178732L, 1122629383), null);
            } catch (java.lang.LinkageError error) {
                linked = TableLinkCache.keep(5, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int linkedValue5() {
        // Cell 6 holds the mask used when stepping to the next probe slot.
        TableLinkCache linked = TableLinkCache.cells.get(6);
        if (linked == null) {
            try {
                linked = TableLinkCache.keep(6, TableLinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 5912966345598638550L, -2026927494), null);
            } catch (java.lang.LinkageError error) {
                linked = TableLinkCache.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedValue6() {
        // Cell 7 holds how many slots snapshot() reads.
        TableLinkCache linked = TableLinkCache.cells.get(7);
        if (linked == null) {
            try {
                linked = TableLinkCache.keep(7, TableLinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -2762798089327954412L, 2000281431), null);
            } catch (java.lang.LinkageError error) {
                linked = TableLinkCache.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * One immutable cache entry holding either a decoded value or the LinkageError from decoding
     * it. It also carries the static helpers that produce and store entries; the callers here pass
     * either a value with a null error, or a null value with an error.
     */
    private static final class TableLinkCache {
        static final AtomicReferenceArray<TableLinkCache> cells;

        static {
            // Eight cells: indexes 0 and 2 to 7 hold the values, and index 1 holds the bootstrap
            // handle.
            cells = new AtomicReferenceArray<>(8);
        }

        final Object value;
        final java.lang.LinkageError error;

        TableLinkCache(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static TableLinkCache keep(int cell, Object value, java.lang.LinkageError error) {
            // compareAndSet fills only an empty cell. When threads race, the first stored entry
            // wins, and every racer returns that entry from the re-read rather than its own.
            cells.compareAndSet(cell, null, new TableLinkCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every call, as the same LinkageError instance.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2]))) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires the handle to take a Lookup first plus at least one more argument
                // before it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                // arguments[2] is the requested type. Passing the decoder's result through the
                // identity handle of that type converts it, so a result that cannot become that
                // type fails here, inside this try, rather than at the caller's cast.
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (java.lang.Error error) {
                // Errors, LinkageErrors included, pass through unwrapped.
                throw error;
            } catch (java.lang.Throwable thrown) {
                // Any other throwable is wrapped in BootstrapMethodError, a LinkageError, so the
                // caller's catch stores it in the cell.
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is rather than wrapped again.
            if (thrown.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default, and each check below swaps in the
            // matching error. For example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError with the same message.
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself, so the reflective detail stays in the chain.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
