// Stand-in for the PacketEvents library: an entry of a registry, with its key and id.
package com.github.retrooper.packetevents.protocol.mapper;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;

public interface MappedEntity {

    ResourceLocation getName();

    int getId(ClientVersion version);
}
