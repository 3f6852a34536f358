/*
 * Sequenced packet with an entity's objective, score text and int mode.
 */
package app.epsilon;

public record ScoreboardUpdate(int entityId, String objective, String score, int mode) implements SequencedPacket {}
