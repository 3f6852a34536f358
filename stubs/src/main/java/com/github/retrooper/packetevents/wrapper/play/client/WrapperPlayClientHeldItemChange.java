// Stand-in for the PacketEvents library: the client selects the hotbar slot it holds.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientHeldItemChange extends PacketWrapper<WrapperPlayClientHeldItemChange> {
    private int slot;

    public WrapperPlayClientHeldItemChange(int slot) {
        super(PacketType.Play.Client.HELD_ITEM_CHANGE);
        this.slot = slot;
    }

    @Override
    public void read() {
        slot = readShort();
    }

    @Override
    public void write() {
        writeShort(slot);
    }

    public int getSlot() {
        return slot;
    }
}
