// Stand-in for the PacketEvents library: one entry of a registry as the server sends it.
package com.github.retrooper.packetevents.util.mappings;

import com.github.retrooper.packetevents.resources.ResourceLocation;

/** The entry's key and its NBT data (one network NBT tag), or null when the client knows it. */
public record RegistryElement(ResourceLocation id, byte[] data) {
    /** An entry that the client knows, without data (what a typed `elements=a,b` line makes). */
    public RegistryElement(ResourceLocation id) {
        this(id, null);
    }
}
