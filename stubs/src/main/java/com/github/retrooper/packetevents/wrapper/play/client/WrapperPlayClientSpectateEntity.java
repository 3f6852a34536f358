// Stand-in for the PacketEvents library: a spectator picks an entity to watch, or none.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Optional;

public final class WrapperPlayClientSpectateEntity extends PacketWrapper<WrapperPlayClientSpectateEntity> {
    private Optional<Integer> entityId;

    public WrapperPlayClientSpectateEntity(int entityId) {
        this(Optional.of(entityId));
    }

    /** An empty id: the packet carries no entity. */
    public WrapperPlayClientSpectateEntity(Optional<Integer> entityId) {
        super(PacketType.Play.Client.SPECTATE_ENTITY);
        this.entityId = entityId;
    }

    @Override
    public void read() {
        entityId = readOptional(PacketWrapper::readVarInt);
    }

    @Override
    public void write() {
        writeOptional(entityId, PacketWrapper::writeVarInt);
    }

    public boolean hasEntityId() {
        return entityId.isPresent();
    }

    /** Throws NoSuchElementException when the packet carries no entity. */
    public int getEntityId() {
        return entityId.orElseThrow();
    }
}
