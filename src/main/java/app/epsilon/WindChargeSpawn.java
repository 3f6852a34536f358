package app.epsilon;

import java.util.UUID;

public record WindChargeSpawn(int id, UUID uuid, Vec3 position, float yaw, float pitch, Vec3 velocity, int data) implements PacketData {
}
