// Stand-in for the PacketEvents library: the client picks the item of an entity (middle click).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientPickItemFromEntity extends PacketWrapper<WrapperPlayClientPickItemFromEntity> {
    private int entityId;
    private boolean includeData;

    public WrapperPlayClientPickItemFromEntity(int entityId, boolean includeData) {
        super(PacketType.Play.Client.PICK_ITEM_FROM_ENTITY);
        this.entityId = entityId;
        this.includeData = includeData;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        includeData = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeBoolean(includeData);
    }

    public int getEntityId() {
        return entityId;
    }

    public boolean isIncludeData() {
        return includeData;
    }
}
