package app.epsilon;

/**
 * An attach packet: the attached entity and the entity holding it.
 */
public record EntityAttach(int entityId, int holdingId) implements SequencedPacket {
}
