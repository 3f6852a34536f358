// Stand-in for the PacketEvents library: the client edits a command block (an operator's edit).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientUpdateCommandBlock extends PacketWrapper<WrapperPlayClientUpdateCommandBlock> {
    private Vector3i position;
    private String command;
    private int mode;
    private byte flags;

    public WrapperPlayClientUpdateCommandBlock(Vector3i position, String command, int mode, byte flags) {
        super(PacketType.Play.Client.UPDATE_COMMAND_BLOCK);
        this.position = position;
        this.command = command;
        this.mode = mode;
        this.flags = flags;
    }

    @Override
    public void read() {
        position = readBlockPosition();
        command = readString();
        mode = readVarInt();
        flags = readByte();
    }

    @Override
    public void write() {
        writeBlockPosition(position);
        writeString(command);
        writeVarInt(mode);
        writeByte(flags);
    }
}
