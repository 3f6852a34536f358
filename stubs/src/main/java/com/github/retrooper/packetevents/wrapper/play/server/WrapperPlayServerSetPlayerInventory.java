// Stand-in for the PacketEvents library: the server sets one slot of the player's inventory, by
// its index there (hotbar 0-8, main 9-35, armour 36-39, off hand 40). Layout: the VarInt slot, the
// item's key and the VarInt count.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerSetPlayerInventory extends PacketWrapper<WrapperPlayServerSetPlayerInventory> {
    private int slot;
    private ResourceLocation item;
    private int count;

    public WrapperPlayServerSetPlayerInventory(int slot, ResourceLocation item, int count) {
        super(PacketType.Play.Server.SET_PLAYER_INVENTORY);
        this.slot = slot;
        this.item = item;
        this.count = count;
    }

    @Override
    public void read() {
        slot = readVarInt();
        item = readIdentifier();
        count = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(slot);
        writeIdentifier(item);
        writeVarInt(count);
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
