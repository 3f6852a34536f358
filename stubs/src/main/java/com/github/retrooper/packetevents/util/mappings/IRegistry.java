// Stand-in for the PacketEvents library: a registry of entries by key and by id.
package com.github.retrooper.packetevents.util.mappings;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.Collection;

public interface IRegistry<T> {

    ResourceLocation getRegistryKey();

    /** The entry of that key, or null. */
    T getByName(ResourceLocation name);

    /** The entry of that id, or null. */
    T getById(ClientVersion version, int id);

    Collection<T> getEntries();
}
