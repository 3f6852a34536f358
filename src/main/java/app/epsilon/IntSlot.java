/*
 * Record tying one int value to an int id, exposed through entityId.
 */
package app.epsilon;

public record IntSlot(int id, int value) implements SequencedPacket {
    public int entityId() { return id; }
}
