package app.epsilon;

import java.util.UUID;

/**
 * gameMode is a raw int here, unlike PlayerInfoUpdate, which uses GameMode.
 */
public record EntitySpawn(int entityId, UUID uuid, String name, Vec3 pos, float yaw, float pitch, float headYaw, Vec3 velocity, int gameMode) implements PacketData {}
