/*
 * Carries a timestamped, versioned byte payload tagged with an EventType and reads a VarInt packet
 * id from the front of its bytes. The compact constructor rejects a timestamp below a minimum and
 * a null source or data. The minimum and the three error texts are resolved lazily through method
 * handles to ConstantDecoder's static method a, with a long-typed handle for the number and a
 * String-typed one for the texts. Each result, or the LinkageError that stopped it, is kept in one
 * of six slots of the nested BootstrapCache and reused afterwards. The version is stored without
 * any check.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record PacketPayload(long timestamp, EventType source, int version, byte[] data) {
    /**
     * Stores the caller's array itself, so later writes to d show through data().
     */
    public static PacketPayload of(long t, EventType k, int v, byte[] d) {
        return new PacketPayload(t, k, v, d);
    }

    /**
     * Stores a clone of d, so the caller may reuse its array; a null d throws NullPointerException
     * from clone() before the constructor's own check and message.
     */
    public static PacketPayload ofCopy(long t, EventType k, int v, byte[] d) {
        return new PacketPayload(t, k, v, d.clone());
    }

    /**
     * Delegates to the source, which the constructor has made non-null.
     */
    public boolean isComplete() {
        return source.isComplete();
    }

    /** A packet's data starts with its packet id, a VarInt. */
    public boolean hasPacketId() {
        // The && means the bytes are parsed only when the source is a packet; a negative id counts
        // as having none.
        return source.isPacket() && getPacketId() >= 0;
    }

    /** The VarInt at the start of data, or -1 when data holds no whole VarInt. */
    public int getPacketId() {
        // Base-128, lowest group first: each byte adds 7 bits and a clear top bit ends the number.
        // For {0x80, 0x01}: byte 0 adds 0 and continues, byte 1 adds 1 << 7, giving 128. At most
        // five bytes are read; an empty array, or bytes that all keep the top bit set, give -1.
        int value = 0;
        for (int i = 0; i < data.length && i < 5; i++) {
            // On the fifth byte the shift is 28, so only its low four bits fit; bit 3 lands in the
            // sign bit and can make the result negative.
            value |= (data[i] & 0x7F) << 7 * i;
            if ((data[i] & 0x80) == 0) {
                return value;
            }
        }
        return -1;
    }

    /**
     * The timestamp is tested first, so a too-early timestamp fails with IllegalArgumentException
     * even when source or data is null as well. minimumTimestamp, sourceMessage and dataMessage
     * run on each construction; timestampMessage runs only when the check fails.
     */
    public PacketPayload {
        if (timestamp < minimumTimestamp()) {
            throw new IllegalArgumentException(timestampMessage());
        }
        Objects.requireNonNull(source, sourceMessage());
        Objects.requireNonNull(data, dataMessage());
    }

    /**
     * Per-class cache with six slots, each holding either a resolved value or the LinkageError
     * that stopped it; a slot is written at most once.
     */
    private static final class BootstrapCache {
        static final AtomicReferenceArray<BootstrapCache> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        BootstrapCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first holder stored in an empty slot wins; a racing caller gets that stored holder
         * back instead of its own.
         */
        static BootstrapCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new BootstrapCache(value, error));
            return cells.get(cell);
        }

        /**
         * Gives back the value, or rethrows the stored error every time it is asked.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires the handle's result to be a CallSite whose target type equals args[2]; other
         * failures that are not Errors end as BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite site)) {
                    throw new ClassCastException();
                }
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }

        /**
         * The handle must take a Lookup first and at least two parameters. Its result goes through
         * an identity handle of args[2], long.class for minimumTimestamp and String.class for the
         * texts, which converts it to that type; a failed conversion is wrapped in
         * BootstrapMethodError, while Errors pass unchanged.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }

        /**
         * Turns a lookup exception into the matching LinkageError, keeping an existing
         * LinkageError cause as it is and otherwise setting the original cause, or the exception
         * itself, as the new error's cause.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError error) {
                return error;
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Rethrows the throwable unchanged; the unchecked cast to T hides a checked type from the
         * compiler.
         */
        static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
            throw (T) problem;
        }
    }

    /**
     * Lower bound for timestamp, resolved once through longHandle into cell 0 and unboxed on
     * return. The arguments follow longType, with a long and an int in the last two places; a
     * LinkageError from the handle or the call is cached in the cell instead.
     */
    private static long minimumTimestamp() {
        Object value = BootstrapCache.cells.get(0);
        if (value == null) {
            try {
                value = BootstrapCache.keep(0, BootstrapCache.constant(longHandle(),
                        MethodHandles.lookup(), "", long.class, -3781210489307762213L, -1615208943), null);
            } catch (LinkageError error) {
                value = BootstrapCache.keep(0, null, error);
            }
        }
        return (long) ((BootstrapCache) value).get();
    }

    /**
     * Looks up the static method a of ConstantDecoder with longType once and keeps it in cell 1;
     * lookup failures are cached as LinkageErrors via failure.
     */
    private static MethodHandle longHandle() {
        Object handle = BootstrapCache.cells.get(1);
        if (handle == null) {
            try {
                handle = BootstrapCache.keep(1, MethodHandles.lookup().findStatic(
                        ConstantDecoder.class, "a", longType()), null);
            } catch (ReflectiveOperationException error) {
                handle = BootstrapCache.keep(1, null, BootstrapCache.failure(error));
            } catch (LinkageError error) {
                handle = BootstrapCache.keep(1, null, error);
            }
        }
        return (MethodHandle) ((BootstrapCache) handle).get();
    }

    /**
     * Returns Object rather than long, so the result arrives boxed and constant converts it to the
     * requested class.
     */
    private static MethodType longType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2, resolved through stringHandle; only the failing timestamp check calls it.
     */
    private static String timestampMessage() {
        Object value = BootstrapCache.cells.get(2);
        if (value == null) {
            try {
                value = BootstrapCache.keep(2, BootstrapCache.constant(stringHandle(),
                        MethodHandles.lookup(), "", String.class, "", 1145563330), null);
            } catch (LinkageError error) {
                value = BootstrapCache.keep(2, null, error);
            }
        }
        return (String) ((BootstrapCache) value).get();
    }

    /**
     * Separate handle for the String type, kept in cell 3 and shared by the three message helpers.
     */
    private static MethodHandle stringHandle() {
        Object handle = BootstrapCache.cells.get(3);
        if (handle == null) {
            try {
                handle = BootstrapCache.keep(3, MethodHandles.lookup().findStatic(
                        ConstantDecoder.class, "a", stringType()), null);
            } catch (ReflectiveOperationException error) {
                handle = BootstrapCache.keep(3, null, BootstrapCache.failure(error));
            } catch (LinkageError error) {
                handle = BootstrapCache.keep(3, null, error);
            }
        }
        return (MethodHandle) ((BootstrapCache) handle).get();
    }

    /**
     * Same shape as longType except for a String in the fourth place and a String return.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Text for a null source, kept in cell 4.
     */
    private static String sourceMessage() {
        Object value = BootstrapCache.cells.get(4);
        if (value == null) {
            try {
                value = BootstrapCache.keep(4, BootstrapCache.constant(stringHandle(),
                        MethodHandles.lookup(), "", String.class, "", -1023520886), null);
            } catch (LinkageError error) {
                value = BootstrapCache.keep(4, null, error);
            }
        }
        return (String) ((BootstrapCache) value).get();
    }

    /**
     * Text for null data, kept in cell 5.
     */
    private static String dataMessage() {
        Object value = BootstrapCache.cells.get(5);
        if (value == null) {
            try {
                value = BootstrapCache.keep(5, BootstrapCache.constant(stringHandle(),
                        MethodHandles.lookup(), "", String.class, "", 962222165), null);
            } catch (LinkageError error) {
                value = BootstrapCache.keep(5, null, error);
            }
        }
        return (String) ((BootstrapCache) value).get();
    }
}
