// Stand-in for the PacketEvents library: a mob effect, an entry of the mob_effect registry.
package com.github.retrooper.packetevents.protocol.potion;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;

public final class PotionType implements MappedEntity {
    private final ResourceLocation name;
    private final int id;

    PotionType(ResourceLocation name, int id) {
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
