// Stand-in for the PacketEvents library: an entity's head yaw.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityHeadLook extends PacketWrapper<WrapperPlayServerEntityHeadLook> {
    private int entityId;
    private float headYaw;

    public WrapperPlayServerEntityHeadLook(int entityId, float headYaw) {
        super(PacketType.Play.Server.ENTITY_HEAD_LOOK);
        this.entityId = entityId;
        this.headYaw = headYaw;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        headYaw = readFloat();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeFloat(headYaw);
    }

    public int getEntityId() {
        return entityId;
    }

    public float getHeadYaw() {
        return headYaw;
    }
}
