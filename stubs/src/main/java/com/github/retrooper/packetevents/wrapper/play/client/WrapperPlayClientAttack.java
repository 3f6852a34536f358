// Stand-in for the PacketEvents library: the client attacks an entity.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientAttack extends PacketWrapper<WrapperPlayClientAttack> {
    private int entityId;

    public WrapperPlayClientAttack(int entityId) {
        super(PacketType.Play.Client.ATTACK);
        this.entityId = entityId;
    }

    @Override
    public void read() {
        entityId = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
    }

    public int getEntityId() {
        return entityId;
    }
}
