/*
 * Packet record pairing an int id with an unmodifiable list.
 */
package app.epsilon;

import java.util.List;

public record IntList(int id, List values) implements SequencedPacket {
    public int entityId() { return id; }

    public IntList(int id, List values) {
        // List.copyOf throws on a null list or null element, and later changes to the caller's
        // list never show here.
        List copied = List.copyOf(values);
        this.id = id;
        this.values = copied;
    }
}
