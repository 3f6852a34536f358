// Stand-in for the PacketEvents library: a namespaced key such as minecraft:stone.
package com.github.retrooper.packetevents.resources;

import java.util.Objects;

public final class ResourceLocation {
    private final String namespace;
    private final String key;

    /** "ns:key", or a bare key in the minecraft namespace. */
    public ResourceLocation(String location) {
        int colon = location.indexOf(':');
        this.namespace = colon < 0 ? "minecraft" : location.substring(0, colon);
        this.key = colon < 0 ? location : location.substring(colon + 1);
    }

    public ResourceLocation(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public static ResourceLocation minecraft(String key) {
        return new ResourceLocation("minecraft", key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
