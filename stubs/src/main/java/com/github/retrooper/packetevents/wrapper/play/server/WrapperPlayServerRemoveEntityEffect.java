// Stand-in for the PacketEvents library: takes a mob effect off an entity.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.potion.PotionType;
import com.github.retrooper.packetevents.protocol.potion.PotionTypes;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerRemoveEntityEffect extends PacketWrapper<WrapperPlayServerRemoveEntityEffect> {
    private int entityId;
    private PotionType potionType;

    public WrapperPlayServerRemoveEntityEffect(int entityId, PotionType potionType) {
        super(PacketType.Play.Server.REMOVE_ENTITY_EFFECT);
        this.entityId = entityId;
        this.potionType = potionType;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        int id = readVarInt();
        potionType = PotionTypes.getById(id, clientVersion);
        if (potionType == null) throw new IllegalStateException("Unknown mob effect id " + id);
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeVarInt(potionType.getId(clientVersion));
    }

    public int getEntityId() {
        return entityId;
    }

    public PotionType getPotionType() {
        return potionType;
    }
}
