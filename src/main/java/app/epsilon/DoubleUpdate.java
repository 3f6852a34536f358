/*
 * Sequenced packet carrying one double value for the entity with entityId.
 */
package app.epsilon;

public record DoubleUpdate(int entityId, double value) implements SequencedPacket {}
