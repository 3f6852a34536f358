/*
 * Record tying one byte value to an int id, exposed through entityId.
 */
package app.epsilon;

public record ByteSlot(int id, byte value) implements SequencedPacket {
    public int entityId() { return id; }
}
