// Stand-in for the PacketEvents library: one data value of the player's open window (for a
// lectern, value 0 is the page shown).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerWindowProperty extends PacketWrapper<WrapperPlayServerWindowProperty> {
    private int windowId;
    private int id;
    private int value;

    public WrapperPlayServerWindowProperty(int windowId, int id, int value) {
        super(PacketType.Play.Server.WINDOW_PROPERTY);
        this.windowId = windowId;
        this.id = id;
        this.value = value;
    }

    @Override
    public void read() {
        windowId = readVarInt();
        id = readShort();
        value = readShort();
    }

    @Override
    public void write() {
        writeVarInt(windowId);
        writeShort(id);
        writeShort(value);
    }

    public int getWindowId() {
        return windowId;
    }

    public int getId() {
        return id;
    }

    public int getValue() {
        return value;
    }
}
