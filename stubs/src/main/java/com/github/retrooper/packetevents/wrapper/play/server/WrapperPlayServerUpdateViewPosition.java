// Stand-in for the PacketEvents library: the chunk at the centre of the client's view.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerUpdateViewPosition extends PacketWrapper<WrapperPlayServerUpdateViewPosition> {
    private int chunkX;
    private int chunkZ;

    public WrapperPlayServerUpdateViewPosition(int chunkX, int chunkZ) {
        super(PacketType.Play.Server.UPDATE_VIEW_POSITION);
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    @Override
    public void read() {
        chunkX = readVarInt();
        chunkZ = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(chunkX);
        writeVarInt(chunkZ);
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }
}
