// Stand-in for the PacketEvents library: a registry over a list of entries in id order.
package com.github.retrooper.packetevents.util.mappings;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Entry i has id i. */
public final class SimpleRegistry<T extends MappedEntity> implements IRegistry<T> {
    private final ResourceLocation registryKey;
    private final List<T> entries;
    private final Map<ResourceLocation, T> byName = new HashMap<>();

    public SimpleRegistry(ResourceLocation registryKey, List<T> entries) {
        this.registryKey = registryKey;
        this.entries = List.copyOf(entries);
        for (T entry : this.entries) byName.put(entry.getName(), entry);
    }

    @Override
    public ResourceLocation getRegistryKey() {
        return registryKey;
    }

    @Override
    public T getByName(ResourceLocation name) {
        return byName.get(name);
    }

    @Override
    public T getById(ClientVersion version, int id) {
        return id >= 0 && id < entries.size() ? entries.get(id) : null;
    }

    @Override
    public Collection<T> getEntries() {
        return entries;
    }
}
