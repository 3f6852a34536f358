/*
 * Packet carrying a single int id and nothing else.
 */
package app.epsilon;

public record IntId(int id) implements PacketData {}
