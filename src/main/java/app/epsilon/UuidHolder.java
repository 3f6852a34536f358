/*
 * Packet carrying only a UUID.
 */
package app.epsilon;

import java.util.UUID;

public record UuidHolder(UUID uuid) implements PacketData {}
