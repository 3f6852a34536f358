// Stand-in for the PacketEvents library: the server sets one slot of a window (window 0 is the
// player's own inventory). Layout: the VarInt window id, the VarInt state id, the slot as a short,
// then the item's key and the VarInt count.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerSetSlot extends PacketWrapper<WrapperPlayServerSetSlot> {
    private int windowId;
    private int stateId;
    private int slot;
    private ResourceLocation item;
    private int count;

    public WrapperPlayServerSetSlot(int windowId, int stateId, int slot, ResourceLocation item, int count) {
        super(PacketType.Play.Server.SET_SLOT);
        this.windowId = windowId;
        this.stateId = stateId;
        this.slot = slot;
        this.item = item;
        this.count = count;
    }

    @Override
    public void read() {
        windowId = readVarInt();
        stateId = readVarInt();
        slot = readShort();
        item = readIdentifier();
        count = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(windowId);
        writeVarInt(stateId);
        writeShort(slot);
        writeIdentifier(item);
        writeVarInt(count);
    }

    public int getWindowId() {
        return windowId;
    }

    public int getStateId() {
        return stateId;
    }

    public int getSlot() {
        return slot;
    }

    /** The item's key (minecraft:air for none). */
    public ResourceLocation getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }
}
