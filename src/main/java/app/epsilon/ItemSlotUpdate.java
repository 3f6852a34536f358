/*
 * Sequenced packet pairing an entity with a TeleportTarget item and visibility.
 */
package app.epsilon;

public record ItemSlotUpdate(int entityId, TeleportTarget item, boolean visible) implements SequencedPacket {}
