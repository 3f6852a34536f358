package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Per-player counters gathered between snapshots. The fields are plain and unguarded, so each
 * tracker is updated without locking.
 */
final class Tracker {
    final long origin;
    final Identity player;
    final long limit;
    boolean finished;
    private long elapsed;
    private long weighted;
    private long total;
    Set listeners;

    Tracker(long origin, Identity player, long limit) {
        this.origin = origin;
        this.player = player;
        this.limit = limit;
    }

    /**
     * elapsed grows by a fixed constant on every call, weighted by the payload's weight and total
     * by its size. The payload must not be null.
     */
    final void accumulate(PacketPayload payload) {
        elapsed += increment();
        weighted += EventSource.weightOf(payload);
        total += payload.data().length;
    }

    /**
     * Ready only when elapsed is strictly greater than the constant in slot 2. Each flag is a
     * constant resolved once, so the same check gives the same result on every call.
     */
    final boolean isReady() {
        boolean ready;
        if (elapsed > limitValue()) {
            if (activeFlag() == 0) {
                while (spinFlag() != 0) {
                }
            }
            ready = true;
        } else {
            ready = false;
            if (readyFlag() != 0) {
                // Returning here skips the final doneFlag wait.
                return ready;
            }
        }
        while (doneFlag() != 0) {
        }
        return ready;
    }

    /**
     * The counters are copied into the checkpoint before the reset; reversing the two steps would
     * snapshot the reset value.
     */
    final Checkpoint snapshot() {
        Checkpoint snap = new Checkpoint(this, elapsed, weighted, total);
        // All three counters reset to the same constant from slot 7, which is not necessarily
        // zero.
        total = elapsed = weighted = resetValue();
        return snap;
    }

    /**
     * Slot layout: 0 is the increment, 1 the bootstrap handle, 2 the limit, 3 to 6 the flags and 7
     * the reset value. The cells array is sized 8 to match.
     */
    private static long increment() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(handle(), MethodHandles.lookup(), "a", long.class, 1458995719142059081L,
                        -326571239), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Shared by every other slot. A cached failure here makes all the other constants fail with
     * the same error.
     */
    private static MethodHandle handle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the bootstrap signature exactly, (Lookup, String, Class, long, int) returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static long limitValue() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(handle(), MethodHandles.lookup(), "b", long.class, -7382750808290072066L,
                        86669406), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Read as an int. The bootstrap result must convert to int.class, or resolution fails.
     */
    private static int activeFlag() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(handle(), MethodHandles.lookup(), "c", int.class, -1321859015686664637L,
                        86669406), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int spinFlag() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(handle(), MethodHandles.lookup(), "b", int.class, -3127391073711577581L,
                        1164824604), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int readyFlag() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(handle(), MethodHandles.lookup(), "a", int.class, -7868351231836027364L,
                        1587002154), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int doneFlag() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(handle(), MethodHandles.lookup(), "d", int.class, 5478101218901465257L,
                        -1826570042), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static long resetValue() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(handle(), MethodHandles.lookup(), "c", long.class, 4806544631976584881L,
                        -1826570042), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (long) linked.get();
    }

    // Lazily resolved constants, cached per slot together with any linkage failure.
    private static final class Linkage {
        /**
         * Eight slots; any new constant needs a new index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins. A thread that loses the race gets the already stored entry.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires arguments[2] to equal the resulting CallSite target's MethodType.
         */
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
         * The first parameter must be a Lookup, and the result is converted to arguments[2].
         * Non-Error throwables are wrapped in BootstrapMethodError.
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
         * Keeps a LinkageError cause, or else maps the exception class to the matching
         * LinkageError subtype.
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

        /**
         * Throws any Throwable unchecked. The return type exists only so callers can write
         * "throw".
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
