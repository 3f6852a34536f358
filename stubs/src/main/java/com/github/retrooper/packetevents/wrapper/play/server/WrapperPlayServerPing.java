// Stand-in for the PacketEvents library: the server pings the client with an id, which the client's pong repeats.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerPing extends PacketWrapper<WrapperPlayServerPing> {
    private int id;

    public WrapperPlayServerPing(int id) {
        super(PacketType.Play.Server.PING);
        this.id = id;
    }

    @Override
    public void read() {
        id = readInt();
    }

    @Override
    public void write() {
        writeInt(id);
    }

    public int getId() {
        return id;
    }
}
