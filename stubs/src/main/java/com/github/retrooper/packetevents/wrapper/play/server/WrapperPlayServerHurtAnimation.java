// Stand-in for the PacketEvents library: plays the hurt animation of an entity, tilted by a yaw.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerHurtAnimation extends PacketWrapper<WrapperPlayServerHurtAnimation> {
    private int entityId;
    private float yaw;

    public WrapperPlayServerHurtAnimation(int entityId, float yaw) {
        super(PacketType.Play.Server.HURT_ANIMATION);
        this.entityId = entityId;
        this.yaw = yaw;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        yaw = readFloat();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeFloat(yaw);
    }

    public int getEntityId() {
        return entityId;
    }

    public float getYaw() {
        return yaw;
    }
}
