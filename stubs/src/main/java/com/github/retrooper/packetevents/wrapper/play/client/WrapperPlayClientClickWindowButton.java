// Stand-in for the PacketEvents library: the client clicks a button of its open window (for a
// lectern: a page turn, taking the book, or a jump to a page).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientClickWindowButton extends PacketWrapper<WrapperPlayClientClickWindowButton> {
    private int windowId;
    private int buttonId;

    public WrapperPlayClientClickWindowButton(int windowId, int buttonId) {
        super(PacketType.Play.Client.CLICK_WINDOW_BUTTON);
        this.windowId = windowId;
        this.buttonId = buttonId;
    }

    @Override
    public void read() {
        windowId = readVarInt();
        buttonId = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(windowId);
        writeVarInt(buttonId);
    }

    public int getWindowId() {
        return windowId;
    }

    public int getButtonId() {
        return buttonId;
    }
}
