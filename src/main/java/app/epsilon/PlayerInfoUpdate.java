/*
 * Packet with a player's UUID, name and packetevents GameMode.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.GameMode;

import java.util.UUID;

public record PlayerInfoUpdate(UUID uuid, String name, GameMode gameMode) implements PacketData {}
