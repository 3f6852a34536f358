// Stand-in for the PacketEvents library: the client answers a ping with its id.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientPong extends PacketWrapper<WrapperPlayClientPong> {
    private int id;

    public WrapperPlayClientPong(int id) {
        super(PacketType.Play.Client.PONG);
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
