// Stand-in for the PacketEvents library: turns an entity without moving it.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityRotation extends PacketWrapper<WrapperPlayServerEntityRotation> {
    private int entityId;
    private float yaw;
    private float pitch;
    private boolean onGround;

    public WrapperPlayServerEntityRotation(int entityId, float yaw, float pitch, boolean onGround) {
        super(PacketType.Play.Server.ENTITY_ROTATION);
        this.entityId = entityId;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        yaw = readFloat();
        pitch = readFloat();
        onGround = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeFloat(yaw);
        writeFloat(pitch);
        writeBoolean(onGround);
    }

    public int getEntityId() {
        return entityId;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public boolean isOnGround() {
        return onGround;
    }
}
