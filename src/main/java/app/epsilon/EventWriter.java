/*
 * Serializes binary records: the constructor writes a header of one int and three longs taken from
 * a LogInterval, and each write method then appends a one-byte tag followed by big-endian fields
 * through a DataOutputStream over a BufferedOutputStream. The EventSink methods forward to those
 * record writers, so both sets of names produce the same bytes. Every tag except the span's, along
 * with the buffer size and the header int, is an int resolved on first use through a bootstrap
 * method handle and cached per slot in Linkage. Output is buffered, so callers must flush or close
 * before the bytes reach the wrapped stream.
 */
package app.epsilon;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

// Writes tagged binary records through a buffered data stream.
public final class EventWriter implements Closeable, EventSink {
    private static final int magic = magicValue();
    /**
     * The only path to the wrapped stream; the buffer keeps each small field write from reaching
     * the underlying stream one call at a time.
     */
    private final DataOutputStream out;

    /**
     * The buffer size is resolved before any stream exists, so a failed resolution throws a
     * LinkageError and nothing is written. The header is 28 bytes: a 4-byte int, then start, end
     * and length as 8-byte longs.
     */
    public EventWriter(OutputStream stream, LogInterval info) throws IOException {
        // BufferedOutputStream rejects a size of zero or less with IllegalArgumentException, so
        // the resolved buffer size has to be positive.
        this.out = new DataOutputStream(new BufferedOutputStream(stream, bufferSize()));
        this.out.writeInt(headerValue());
        this.out.writeLong(info.start());
        this.out.writeLong(info.end());
        this.out.writeLong(info.length());
    }

    /**
     * Span record: tag 1, start and end (17 bytes), then whatever EventSource.write emits for the
     * identity. No overall length prefix is written, so a reader must know that encoding to find
     * the next tag.
     */
    public void writeSpan(long start, long end, Identity identity) throws IOException {
        this.out.writeByte(1);
        this.out.writeLong(start);
        this.out.writeLong(end);
        EventSource.write(out, identity);
    }

    /**
     * Same layout as a span, with the extra time long after end, making 25 bytes before the
     * identity.
     */
    public void writeTimedSpan(long start, long end, long time, Identity identity) throws IOException {
        // writeByte keeps only the low 8 bits of its int argument, so each resolved tag is
        // effectively taken modulo 256.
        this.out.writeByte(timedSpanTag());
        this.out.writeLong(start);
        this.out.writeLong(end);
        this.out.writeLong(time);
        EventSource.write(out, identity);
    }

    /**
     * Tag and entity id (9 bytes), then the payload in EventSource's own encoding.
     */
    public void writeEntity(long entityId, PacketPayload density) throws IOException {
        this.out.writeByte(entityTag());
        this.out.writeLong(entityId);
        EventSource.write(out, density);
    }

    /**
     * Unlike writeEntity, this writes the payload field by field: timestamp (8 bytes), source
     * ordinal (1), version (4), then info length (4), then name as modified UTF-8 behind a 2-byte
     * length. A 3-byte ASCII name gives 1+8+8+1+4+4+2+3 = 31 bytes.
     */
    public void writeEntityInfo(long entityId, PacketPayload density, Passthrough info) throws IOException {
        this.out.writeByte(entityInfoTag());
        this.out.writeLong(entityId);
        this.out.writeLong(density.timestamp());
        // Ordinals of 256 and above wrap to their low byte, and reordering the enum constants
        // changes the byte stored for an existing value.
        this.out.writeByte(density.source().ordinal());
        this.out.writeInt(density.version());
        this.out.writeInt(info.length());
        // writeUTF throws UTFDataFormatException when the encoded name exceeds 65535 bytes and
        // NullPointerException on a null name.
        this.out.writeUTF(info.name());
    }

    /**
     * Tag plus four longs, 33 bytes in all.
     */
    public void writeRegion(long cx, long cz, long startTick, long endTick) throws IOException {
        this.out.writeByte(regionTag());
        this.out.writeLong(cx);
        this.out.writeLong(cz);
        this.out.writeLong(startTick);
        this.out.writeLong(endTick);
    }

    /**
     * Tag plus one long, 9 bytes.
     */
    public void writeTick(long tick) throws IOException {
        this.out.writeByte(tickTag());
        this.out.writeLong(tick);
    }

    /**
     * Pushes buffered bytes to the wrapped stream. Until this call or close, records can stay in
     * the buffer.
     */
    public void flush() throws IOException {
        this.out.flush();
    }

    @Override
    public void close() throws IOException {
        // Flushes the buffer, then closes the caller's stream as well, because both wrappers close
        // what they wrap.
        this.out.close();
    }

    // EventSink: the records above under the sink's names; a session id stands where an entry id does.
    @Override
    public void writeInterval(LogInterval interval) throws IOException {
        // Repeats the constructor's header layout at the current position. The constructor already
        // wrote one header, so this adds a second one mid-stream rather than replacing the first.
        this.out.writeInt(headerValue());
        this.out.writeLong(interval.start());
        this.out.writeLong(interval.end());
        this.out.writeLong(interval.length());
    }

    @Override
    public void writeRecord(long sessionId, long timestamp, Identity identity) throws IOException {
        // The session id fills the span's start slot and the timestamp fills its end slot.
        writeSpan(sessionId, timestamp, identity);
    }

    @Override
    public void writeTimedRecord(long sessionId, long timestamp, long elapsed, Identity identity) throws IOException {
        // elapsed lands in the time field between end and the identity.
        writeTimedSpan(sessionId, timestamp, elapsed, identity);
    }

    @Override
    public void writeEvent(long sessionId, PacketPayload payload) throws IOException {
        writeEntity(sessionId, payload);
    }

    @Override
    public void writeDetailedEvent(long sessionId, long timestamp, EventType type, int source, int action, String payload) throws IOException {
        // The two objects are built only so that writeEntityInfo can read their fields back. Which
        // argument ends up as the written timestamp, version, source ordinal, length and name
        // depends on how PacketPayload.of and Passthrough store them.
        writeEntityInfo(sessionId, PacketPayload.of(timestamp, type, source, EventSource.INTERNAL), new Passthrough(action, payload));
    }

    @Override
    public void writeCounters(long sessionId, long timestamp, long completed, long waiting) throws IOException {
        // The session id and timestamp go in the two coordinate slots, completed becomes the start
        // tick, and waiting becomes the end tick.
        writeRegion(sessionId, timestamp, completed, waiting);
    }

    @Override
    public void writeMarker(long sessionId) throws IOException {
        // A marker is a tick record carrying the session id.
        writeTick(sessionId);
    }

    private static int magicValue() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(magicHandle(), MethodHandles.lookup(), "", int.class, 2137858875418551659L,
                        1288385260), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Finds the static Bootstraps.a of type (Lookup, String, Class, long, int)Object once and
     * caches the handle in slot 1. Every resolved int in this class goes through it.
     */
    private static MethodHandle magicHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", magicType()), null);
            } catch (ReflectiveOperationException error) {
                // findStatic reports failure as a reflective exception. Converting it lets this
                // slot hold and rethrow it on the same get path as any other link failure.
                linked = Linkage.keep(1, null, Linkage.linkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType magicType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Lazy slot pattern shared by the accessors below. Read the slot; if it is empty, call the
     * bootstrap with a lookup, an empty name, the wanted type and two key numbers, then store
     * either the value or the LinkageError. Once a slot holds an error, every later call rethrows
     * that same error and never retries.
     */
    private static int bufferSize() {
        Linkage linked = Linkage.cells.get(2);
        // The null check and the store are not atomic, so two threads can both run the bootstrap.
        // keep retains only the first result.
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(magicHandle(), MethodHandles.lookup(), "", int.class, 7009101524255075558L,
                        1800438043), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        // get throws any cached error before this cast. Otherwise the value was already converted
        // to int by constant, so unboxing succeeds.
        return (int) linked.get();
    }

    /**
     * Read by both the constructor and writeInterval, so every header in a stream carries the same
     * int.
     */
    private static int headerValue() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(magicHandle(), MethodHandles.lookup(), "", int.class, 3452586498798250676L,
                        843254913), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 4; only the low byte of this value is written.
     */
    private static int timedSpanTag() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(magicHandle(), MethodHandles.lookup(), "", int.class, -4038231932434941647L,
                        1186032125), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int entityTag() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(magicHandle(), MethodHandles.lookup(), "", int.class, -5097668964907123751L,
                        1514939757), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int entityInfoTag() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(magicHandle(), MethodHandles.lookup(), "", int.class, 68804513699635820L,
                        1709763792), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int regionTag() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(magicHandle(), MethodHandles.lookup(), "", int.class, 2339767167027650604L,
                        1983892028), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 8, the last index the cells array allows.
     */
    private static int tickTag() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(magicHandle(), MethodHandles.lookup(), "", int.class, 2897139526022434469L,
                        1685547388), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    // Caches each lazily resolved constant, or the link error it raised, in its own slot.
    private static final class Linkage {
        /**
         * One slot per accessor, indices 0 to 8 as hard-coded in each accessor. A new accessor
         * needs an unused index and a larger array, or get throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        /**
         * Every keep call in this class passes null for either value or error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only on an empty slot, so the first stored result wins and a
         * racing thread's result is dropped. Returning cells.get instead of the new object makes
         * every caller see the winner.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A failed constant therefore stays failed for the life of the class.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Rejects a bootstrap that takes fewer than two parameters or whose first parameter is not
         * Lookup, then invokes it with the arguments in order (lookup, name, type, keys). Passing
         * the result through an identity handle for the requested type, arguments[2], forces a
         * runtime conversion. For int.class, a null or non-numeric result fails here instead of
         * being cached.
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
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError subtype, defaulting to
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
         * For example, an IllegalAccessException with no cause becomes an IllegalAccessError whose
         * cause is that exception.
         */
        static LinkageError linkageError(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
