// Stand-in for the PacketEvents library: the packet type and id that a wrapper carries.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketTypeData {
    private final PacketTypeCommon packetType;
    private final int packetId;

    public PacketTypeData(PacketTypeCommon packetType, int packetId) {
        this.packetType = packetType;
        this.packetId = packetId;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    public int getPacketId() {
        return packetId;
    }
}
