// Stand-in for the PacketEvents library: makes unpooled buffers, returned as plain Objects.
package com.github.retrooper.packetevents.netty.buffer;

import io.netty.buffer.Unpooled;

public final class UnpooledByteBufAllocationHelper {
    private UnpooledByteBufAllocationHelper() {
    }

    /** A new buffer holding a copy of the bytes. */
    public static Object copiedBuffer(byte[] bytes) {
        return Unpooled.copiedBuffer(bytes);
    }

    /** A buffer over the given array: changes to either show in both. */
    public static Object wrappedBuffer(byte[] bytes) {
        return Unpooled.wrappedBuffer(bytes);
    }
}
