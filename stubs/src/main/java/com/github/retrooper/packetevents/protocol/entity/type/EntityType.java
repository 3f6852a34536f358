// Stand-in for the PacketEvents library: an entity type, with its kind (parent) if it has one.
package com.github.retrooper.packetevents.protocol.entity.type;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;

public final class EntityType implements MappedEntity {
    private final ResourceLocation name;
    private final int id;
    private final EntityType parent;

    EntityType(ResourceLocation name, int id, EntityType parent) {
        this.name = name;
        this.id = id;
        this.parent = parent;
    }

    @Override
    public ResourceLocation getName() {
        return name;
    }

    @Override
    public int getId(ClientVersion version) {
        return id;
    }


    /** Whether this type is the given one or one of its kind. */
    public boolean isInstanceOf(EntityType type) {
        for (EntityType t = this; t != null; t = t.parent)
            if (t == type) return true;
        return false;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
