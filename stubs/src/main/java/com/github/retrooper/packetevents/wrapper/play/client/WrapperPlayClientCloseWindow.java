// Stand-in for the PacketEvents library: the client closes its open window.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientCloseWindow extends PacketWrapper<WrapperPlayClientCloseWindow> {
    private int windowId;

    public WrapperPlayClientCloseWindow(int windowId) {
        super(PacketType.Play.Client.CLOSE_WINDOW);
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
