/*
 * Sequenced packet carrying a new position for one entity.
 */
package app.epsilon;

public record PositionUpdate2(int entityId, Vec3 pos) implements SequencedPacket {}
