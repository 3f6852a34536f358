// Stand-in for the PacketEvents library: an entity's velocity in blocks per tick.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityVelocity extends PacketWrapper<WrapperPlayServerEntityVelocity> {
    private int entityId;
    private Vector3d velocity;

    public WrapperPlayServerEntityVelocity(int entityId, Vector3d velocity) {
        super(PacketType.Play.Server.ENTITY_VELOCITY);
        this.entityId = entityId;
        this.velocity = velocity;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        velocity = readVector3d();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeVector3d(velocity);
    }

    public int getEntityId() {
        return entityId;
    }

    public Vector3d getVelocity() {
        return velocity;
    }
}
