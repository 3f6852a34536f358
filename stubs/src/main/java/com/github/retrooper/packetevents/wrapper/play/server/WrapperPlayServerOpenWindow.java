// Stand-in for the PacketEvents library: the server opens a menu (a container window) for the player.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The window's id and its menu type (an id of the menu registry); the title is not carried. */
public final class WrapperPlayServerOpenWindow extends PacketWrapper<WrapperPlayServerOpenWindow> {
    private int containerId;
    private int type;

    public WrapperPlayServerOpenWindow(int containerId, int type) {
        super(PacketType.Play.Server.OPEN_WINDOW);
        this.containerId = containerId;
        this.type = type;
    }

    @Override
    public void read() {
        containerId = readVarInt();
        type = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(containerId);
        writeVarInt(type);
    }

    public int getContainerId() {
        return containerId;
    }

    public int getType() {
        return type;
    }
}
