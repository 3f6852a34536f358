// Stand-in for the PacketEvents library: a set of registry entries named by a tag key or listed.
package com.github.retrooper.packetevents.protocol.mapper;

import com.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.List;
import java.util.Objects;

/** Either a tag (tagKey set, entities null) or a list of entries (tagKey null). */
public final class MappedEntitySet<T> {
    private final ResourceLocation tagKey;
    private final List<T> entities;

    public MappedEntitySet(ResourceLocation tagKey, List<T> entities) {
        this.tagKey = tagKey;
        this.entities = entities;
    }

    public ResourceLocation getTagKey() {
        return tagKey;
    }

    public List<T> getEntities() {
        return entities;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MappedEntitySet<?> other && Objects.equals(tagKey, other.tagKey)
                && Objects.equals(entities, other.entities);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tagKey, entities);
    }
}
