/*
 * Collects outgoing packet wrappers, raw buffers and flush markers in one FIFO queue while active,
 * then hands them to a PacketSink in order. BUNDLE packets toggle an in-bundle flag, and entries
 * queued while it is set raise a counter. Callers begin a session, queue entries, then drain or
 * clear; both end the session and empty the queue, and clear releases any ByteBuf left unsent.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.packettype.PacketType.Play.Server;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import io.netty.buffer.ByteBuf;

import java.util.ArrayDeque;

final class PacketBundler {
    /**
     * Sentinel that drain compares by identity to mark a flush point.
     */
    private static final Object FLUSH_MARKER = new Object();

    private final ArrayDeque queue = new ArrayDeque<>();
    private boolean active;
    private boolean inBundle;
    private int bundleCount;
    private PacketWrapper lastWrapper;

    static boolean isFlushPacket(PacketTypeCommon type) {
        return ((type == Server.PING) | (type == Server.KEEP_ALIVE)) | (type == Server.DISCONNECT);
    }

    boolean isActive() {
        return this.active;
    }

    void begin(boolean bundle, PacketWrapper wrapper) {
        this.active = true;
        this.inBundle = false;
        this.bundleCount = 0;
        if (bundle) {
            queue(wrapper);
        }
    }

    /**
     * A BUNDLE packet opens or closes a bundle and restarts the count, so BUNDLE, A, B leaves
     * inBundle true with a count of 2.
     */
    void queue(PacketWrapper wrapper) {
        if ((wrapper.getPacketTypeData().getPacketType() == Server.BUNDLE)) {
            this.inBundle = !this.inBundle;
            this.bundleCount = 0;
        } else if (this.inBundle) {
            this.bundleCount++;
        }
        this.queue.add(wrapper);
    }

    void addMarker() {
        if (this.inBundle) {
            this.bundleCount++;
        }
        this.queue.add(FLUSH_MARKER);
    }

    /**
     * Keeps only the newest last wrapper queued: the previous one is removed (matched by equals)
     * before the new one goes to the tail.
     */
    void setLastWrapper(PacketWrapper wrapper) {
        if ((this.lastWrapper != null)) {
            this.queue.removeFirstOccurrence(this.lastWrapper);
        }
        this.lastWrapper = wrapper;
        this.queue(wrapper);
    }

    void queueBuffer(ByteBuf buffer) {
        if (this.inBundle) {
            this.bundleCount++;
        }
        this.queue.add(buffer);
    }

    void drain(PacketSink sink) {
        this.active = false;
        this.lastWrapper = null;
        try {
            Object next;
            while ((next = this.queue.poll()) != null) {
                if (next == FLUSH_MARKER) {
                    sink.onFlush();
                } else if (next instanceof ByteBuf) {
                    sink.onBuffer((ByteBuf) next);
                } else {
                    sink.onPacket((PacketWrapper) next);
                }
            }
        } finally {
            // Runs even if the sink throws, so buffers not yet handed over are released.
            this.clear();
        }
    }

    void clear() {
        this.active = false;
        this.lastWrapper = null;
        Object next;
        while ((next = this.queue.poll()) != null) {
            if (next instanceof ByteBuf) {
                ((ByteBuf) next).release();
            }
        }
    }

    boolean isInBundle() {
        return this.inBundle;
    }

    int getBundleCount() {
        return this.bundleCount;
    }
}
