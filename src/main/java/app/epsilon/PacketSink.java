/*
 * Receives entries drained from PacketBundler in queue order, one call per entry.
 */
package app.epsilon;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import io.netty.buffer.ByteBuf;

interface PacketSink {

    void onPacket(PacketWrapper wrapper);

    void onBuffer(ByteBuf buffer);

    void onFlush();
}
