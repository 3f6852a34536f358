// Stand-in for the PacketEvents library: entity metadata entries. Layout: the VarInt entity id,
// then the entries.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

public final class WrapperPlayServerEntityMetadata extends PacketWrapper<WrapperPlayServerEntityMetadata> {
    private int entityId;
    private List<EntityData<?>> entityMetadata;

    public WrapperPlayServerEntityMetadata(int entityId, List<EntityData<?>> entityMetadata) {
        super(PacketType.Play.Server.ENTITY_METADATA);
        this.entityId = entityId;
        this.entityMetadata = entityMetadata;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        entityMetadata = readEntityMetadata();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeEntityMetadata(entityMetadata);
    }

    public int getEntityId() {
        return entityId;
    }

    public List<EntityData<?>> getEntityMetadata() {
        return entityMetadata;
    }
}
