/*
 * Pairs a position with an int slot; not itself a packet.
 */
package app.epsilon;

public record PositionSlotPair(Vec3 pos, int slot) {}
