/*
 * Packet carrying an entity's id, UUID, position, three rotation angles and velocity.
 */
package app.epsilon;

import java.util.UUID;

public record EntityTeleport(int entityId, UUID uuid, Vec3 pos, float yaw, float pitch, float headYaw, Vec3 velocity) implements PacketData {}
