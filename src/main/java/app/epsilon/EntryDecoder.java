package app.epsilon;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.util.mappings.IRegistryHolder;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Reads a packet that RegistrySet held back until the client's registries were known: join game
 * and respawn name their dimension through those registries.
 */
final class EntryDecoder {
    private EntryDecoder() {
    }

    /** The packet read with registries, or otherwise when it is neither join game nor respawn. */
    static PacketWrapper<?> decode(ByteInput input, PacketPayload payload, IRegistryHolder registries,
            PacketWrapper<?> otherwise) {
        PacketTypeCommon type = PacketUtil.getPacketType(input, payload);
        if (type == PacketType.Play.Server.JOIN_GAME) {
            return PacketUtil.createJoinGame(input, payload, registries);
        }
        if (type == PacketType.Play.Server.RESPAWN) {
            return PacketUtil.createRespawn(input, payload, registries);
        }
        return otherwise;
    }
}
