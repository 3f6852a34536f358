// Stand-in for the PacketEvents library: the key of an item data component, typed by its value.
package com.github.retrooper.packetevents.protocol.component;

import com.github.retrooper.packetevents.resources.ResourceLocation;

public final class ComponentType<T> {
    private final ResourceLocation name;

    ComponentType(String key) {
        this.name = ResourceLocation.minecraft(key);
    }

    public ResourceLocation getName() {
        return name;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
