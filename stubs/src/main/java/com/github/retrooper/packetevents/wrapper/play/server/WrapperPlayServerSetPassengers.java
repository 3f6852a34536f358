// Stand-in for the PacketEvents library: the passengers riding an entity.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerSetPassengers extends PacketWrapper<WrapperPlayServerSetPassengers> {
    private int entityId;
    private int[] passengers;

    public WrapperPlayServerSetPassengers(int entityId, int[] passengers) {
        super(PacketType.Play.Server.SET_PASSENGERS);
        this.entityId = entityId;
        this.passengers = passengers;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        passengers = readVarIntArray();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeVarIntArray(passengers);
    }

    public int getEntityId() {
        return entityId;
    }

    public int[] getPassengers() {
        return passengers;
    }
}
