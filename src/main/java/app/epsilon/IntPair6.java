package app.epsilon;

/**
 * An attach packet: the attached entity and the entity holding it.
 */
public record IntPair6(int entityId, int holdingId) implements SequencedPacket {
}
