// Stand-in for the PacketEvents library: removes profiles from the client's player list. Layout: a
// VarInt count, then each UUID as two longs.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;
import java.util.UUID;

public final class WrapperPlayServerPlayerInfoRemove extends PacketWrapper<WrapperPlayServerPlayerInfoRemove> {
    private List<UUID> profileIds;

    public WrapperPlayServerPlayerInfoRemove(List<UUID> profileIds) {
        super(PacketType.Play.Server.PLAYER_INFO_REMOVE);
        this.profileIds = profileIds;
    }

    @Override
    public void read() {
        profileIds = readList(PacketWrapper::readUUID);
    }

    @Override
    public void write() {
        writeList(profileIds, PacketWrapper::writeUUID);
    }

    public List<UUID> getProfileIds() {
        return profileIds;
    }
}
