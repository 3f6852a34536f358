// Stand-in for the PacketEvents library: something that holds a connection's registries.
package com.github.retrooper.packetevents.util.mappings;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;

public interface IRegistryHolder {

    /** The registry of that key, or null when the holder has none. */
    IRegistry<?> getRegistry(ResourceLocation registryKey, ClientVersion version);
}
