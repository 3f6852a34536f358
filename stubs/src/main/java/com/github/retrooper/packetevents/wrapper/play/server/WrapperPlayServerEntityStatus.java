// Stand-in for the PacketEvents library: an entity status event. Layout: the entity id as a
// four-byte int, then the status as one byte.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityStatus extends PacketWrapper<WrapperPlayServerEntityStatus> {
    private int entityId;
    private int status;

    public WrapperPlayServerEntityStatus(int entityId, int status) {
        super(PacketType.Play.Server.ENTITY_STATUS);
        this.entityId = entityId;
        this.status = status;
    }

    @Override
    public void read() {
        entityId = readInt();
        status = readByte();
    }

    @Override
    public void write() {
        writeInt(entityId);
        writeByte(status);
    }

    public int getEntityId() {
        return entityId;
    }

    public int getStatus() {
        return status;
    }
}
