// Stand-in for the PacketEvents library: a spectator teleports to the entity with a UUID.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;

public final class WrapperPlayClientSpectate extends PacketWrapper<WrapperPlayClientSpectate> {
    private UUID targetUUID;

    public WrapperPlayClientSpectate(UUID targetUUID) {
        super(PacketType.Play.Client.SPECTATE);
        this.targetUUID = targetUUID;
    }

    @Override
    public void read() {
        targetUUID = readUUID();
    }

    @Override
    public void write() {
        writeUUID(targetUUID);
    }

    public UUID getTargetUUID() {
        return targetUUID;
    }
}
