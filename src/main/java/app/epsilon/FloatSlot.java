/*
 * Record tying one float value to an int id, exposed through entityId.
 */
package app.epsilon;

public record FloatSlot(int id, float value) implements SequencedPacket {
    public int entityId() { return id; }
}
