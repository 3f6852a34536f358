// Stand-in for the PacketEvents library: removes entities from the client. Layout: a VarInt count,
// then that many VarInt ids.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerDestroyEntities extends PacketWrapper<WrapperPlayServerDestroyEntities> {
    private int[] entityIds;

    public WrapperPlayServerDestroyEntities(int... entityIds) {
        super(PacketType.Play.Server.DESTROY_ENTITIES);
        this.entityIds = entityIds;
    }

    @Override
    public void read() {
        entityIds = readVarIntArray();
    }

    @Override
    public void write() {
        writeVarIntArray(entityIds);
    }

    public int[] getEntityIds() {
        return entityIds;
    }
}
