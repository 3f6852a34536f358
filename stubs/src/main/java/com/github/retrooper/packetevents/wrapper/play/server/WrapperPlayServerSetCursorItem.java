// Stand-in for the PacketEvents library: the server sets the item on the player's cursor. Layout:
// the item's key and the VarInt count.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerSetCursorItem extends PacketWrapper<WrapperPlayServerSetCursorItem> {
    private ResourceLocation item;
    private int count;

    public WrapperPlayServerSetCursorItem(ResourceLocation item, int count) {
        super(PacketType.Play.Server.SET_CURSOR_ITEM);
        this.item = item;
        this.count = count;
    }

    @Override
    public void read() {
        item = readIdentifier();
        count = readVarInt();
    }

    @Override
    public void write() {
        writeIdentifier(item);
        writeVarInt(count);
    }

    /** The item's key (minecraft:air for none). */
    public ResourceLocation getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }
}
