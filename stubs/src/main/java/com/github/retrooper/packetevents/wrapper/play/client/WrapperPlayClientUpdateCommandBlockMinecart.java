// Stand-in for the PacketEvents library: the client edits the command of a command block minecart.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientUpdateCommandBlockMinecart
        extends PacketWrapper<WrapperPlayClientUpdateCommandBlockMinecart> {
    private int entityId;
    private String command;
    private boolean trackOutput;

    public WrapperPlayClientUpdateCommandBlockMinecart(int entityId, String command, boolean trackOutput) {
        super(PacketType.Play.Client.UPDATE_COMMAND_BLOCK_MINECART);
        this.entityId = entityId;
        this.command = command;
        this.trackOutput = trackOutput;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        command = readString();
        trackOutput = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeString(command);
        writeBoolean(trackOutput);
    }
}
