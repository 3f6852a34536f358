package app.epsilon;

public sealed interface PacketData
        permits PlayerInfo2, PlayerFlag, UuidHolder, EntityTeleport, WindChargeSpawn, EntitySpawn, IntBox, EntityListPacket, IntId, SequencedPacket, NamedGroup, PositionRotation {
}
