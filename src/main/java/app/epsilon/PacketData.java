package app.epsilon;

public sealed interface PacketData
        permits PlayerInfo2, PlayerFlag, UuidHolder, EntityTeleport, Particle2, EntitySpawn, IntBox, EntityListPacket, IntId, SequencedPacket, NamedGroup, PositionRotation {
}
