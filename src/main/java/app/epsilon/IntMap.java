/*
 * Packet record pairing an int id with an unmodifiable map.
 */
package app.epsilon;

import java.util.Map;

public record IntMap(int id, Map entries) implements SequencedPacket {
    public int entityId() { return id; }

    public IntMap(int id, Map entries) {
        // Map.copyOf throws on a null map, key or value, and later changes to the caller's map
        // never show here.
        Map copied = Map.copyOf(entries);
        this.id = id;
        this.entries = copied;
    }
}
