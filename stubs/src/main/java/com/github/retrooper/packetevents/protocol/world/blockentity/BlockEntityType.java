// Stand-in for the PacketEvents library: a block entity type, an entry of the block_entity_type registry.
package com.github.retrooper.packetevents.protocol.world.blockentity;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;

public final class BlockEntityType implements MappedEntity {
    private final ResourceLocation name;
    private final int id;

    BlockEntityType(ResourceLocation name, int id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public ResourceLocation getName() {
        return name;
    }

    @Override
    public int getId(ClientVersion version) {
        return id;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
