package app.epsilon;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.util.mappings.IRegistryHolder;

/**
 * Makes the copy of a packet that the event log keeps. A packet whose id names no packet type of
 * its phase cannot be recorded.
 */
final class PacketRewriter {
    private PacketRewriter() {
    }

    static PacketPayload rewrite(ByteInput source, IRegistryHolder holder, PacketTypeCommon type, PacketPayload payload) {
        if (type == null) {
            throw new IllegalArgumentException("Unknown packet id " + payload.getPacketId() + " for "
                    + payload.source() + " of " + source.user().getName());
        }
        return PacketPayload.ofCopy(payload.timestamp(), payload.source(), payload.version(), payload.data());
    }
}
