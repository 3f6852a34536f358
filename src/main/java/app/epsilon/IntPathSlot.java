/*
 * Record tying an UpdateBatch to an int id, exposed through entityId.
 */
package app.epsilon;

public record IntPathSlot(int id, UpdateBatch batch) implements SequencedPacket {
    public int entityId() { return id; }
}
