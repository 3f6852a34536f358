/*
 * Sequenced packet carrying one text string for an entity.
 */
package app.epsilon;

public record StringUpdate(int entityId, String text) implements SequencedPacket {}
