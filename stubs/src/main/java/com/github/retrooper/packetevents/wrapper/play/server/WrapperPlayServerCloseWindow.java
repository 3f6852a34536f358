// Stand-in for the PacketEvents library: the server closes the player's open window.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerCloseWindow extends PacketWrapper<WrapperPlayServerCloseWindow> {
    private int windowId;

    public WrapperPlayServerCloseWindow(int windowId) {
        super(PacketType.Play.Server.CLOSE_WINDOW);
        this.windowId = windowId;
    }

    @Override
    public void read() {
        windowId = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(windowId);
    }

    public int getWindowId() {
        return windowId;
    }
}
