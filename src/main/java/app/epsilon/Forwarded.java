/*
 * Holds the payload that PacketRewriter produced for a non-chat packet.
 */
package app.epsilon;

public record Forwarded(PacketPayload packet) implements ChatResult {
}
