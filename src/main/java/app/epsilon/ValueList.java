/*
 * Packet record carrying an id, an unmodifiable value list and a blob.
 */
package app.epsilon;

import java.util.List;

public record ValueList(int id, List values, RawPacketBytes blob) implements SequencedPacket {
    public int entityId() { return id; }

    public ValueList(int id, List values, RawPacketBytes blob) {
        // A null list or null element throws here, while the blob is stored as given and may be
        // null.
        List copied = List.copyOf(values);
        this.id = id;
        this.values = copied;
        this.blob = blob;
    }

    /**
     * Builds the record with a null blob.
     */
    public ValueList(int id, List list) {
        this(id, list, null);
    }
}
