// Stand-in for the PacketEvents library: the client confirms the teleport of the given id.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientTeleportConfirm extends PacketWrapper<WrapperPlayClientTeleportConfirm> {
    private int teleportId;

    public WrapperPlayClientTeleportConfirm(int teleportId) {
        super(PacketType.Play.Client.TELEPORT_CONFIRM);
        this.teleportId = teleportId;
    }

    @Override
    public void read() {
        teleportId = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(teleportId);
    }

    public int getTeleportId() {
        return teleportId;
    }
}
