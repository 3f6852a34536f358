/*
 * Sealed: only the listed types may implement it, so switches over it can be exhaustive.
 */
package app.epsilon;

public sealed interface PacketData
        permits PlayerInfoUpdate, PlayerFlag, UuidHolder, EntityTeleport, WindChargeSpawn, EntitySpawn, IntBox, EntityListPacket, IntId, SequencedPacket, NamedGroup, PositionRotation {
}
