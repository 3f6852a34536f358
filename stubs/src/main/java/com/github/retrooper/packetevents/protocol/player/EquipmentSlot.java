// Stand-in for the PacketEvents library: an equipment slot, in the protocol's id order.
package com.github.retrooper.packetevents.protocol.player;

public enum EquipmentSlot {
    MAIN_HAND,
    OFF_HAND,
    BOOTS,
    LEGGINGS,
    CHEST_PLATE,
    HELMET,
    BODY,
    SADDLE
}
