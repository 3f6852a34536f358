// Stand-in for the PacketEvents library: operations on a buffer passed as a plain Object.
package com.github.retrooper.packetevents.netty.buffer;

import io.netty.buffer.ByteBuf;

/** Each buffer is a netty ByteBuf. */
public final class ByteBufHelper {
    private ByteBufHelper() {
    }

    public static int readVarInt(Object buffer) {
        ByteBuf buf = (ByteBuf) buffer;
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too long");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public static int readerIndex(Object buffer) {
        return ((ByteBuf) buffer).readerIndex();
    }

    /** Copies bytes from the given index without moving the reader index. */
    public static void getBytes(Object buffer, int index, byte[] destination) {
        ((ByteBuf) buffer).getBytes(index, destination);
    }

    /** The readable bytes, from the reader index on, without moving it. */
    public static byte[] copyBytes(Object buffer) {
        ByteBuf buf = (ByteBuf) buffer;
        byte[] bytes = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), bytes);
        return bytes;
    }

    public static boolean release(Object buffer) {
        return ((ByteBuf) buffer).release();
    }
}
