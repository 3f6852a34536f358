// Stand-in for the PacketEvents library: the view distance in chunks.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerUpdateViewDistance extends PacketWrapper<WrapperPlayServerUpdateViewDistance> {
    private int viewDistance;

    public WrapperPlayServerUpdateViewDistance(int viewDistance) {
        super(PacketType.Play.Server.UPDATE_VIEW_DISTANCE);
        this.viewDistance = viewDistance;
    }

    @Override
    public void read() {
        viewDistance = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(viewDistance);
    }

    public int getViewDistance() {
        return viewDistance;
    }
}
