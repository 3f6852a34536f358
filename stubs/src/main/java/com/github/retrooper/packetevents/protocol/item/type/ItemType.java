// Stand-in for the PacketEvents library: an item type, an entry of the item registry.
package com.github.retrooper.packetevents.protocol.item.type;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;

public final class ItemType implements MappedEntity {
    private final ResourceLocation name;
    private final int id;

    ItemType(ResourceLocation name, int id) {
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
