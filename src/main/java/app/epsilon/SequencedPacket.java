/*
 * Packets that are tied to one entity; the set of implementors is closed by the permits list.
 */
package app.epsilon;

public sealed interface SequencedPacket extends PacketData
        permits EntityMoveUpdate, EntityRotationUpdate, ItemSlotUpdate, PositionUpdate2,
        DoubleUpdate, FloatSlot, ValueList, IntPathSlot, IntMap, EntityEffectUpdate,
        StringUpdate, ByteSlot, IntSlot, ScoreboardUpdate, EntityAttach, IntList {
    /**
     * Records such as DoubleUpdate satisfy this through their entityId component.
     */
    int entityId();
}
