/*
 * Packet holding an id and an unmodifiable copy of its entries list.
 */
package app.epsilon;

import java.util.List;

public record EntityListPacket(int id, List entries) implements PacketData {
    public EntityListPacket {
        entries = List.copyOf(entries);
    }
}
