// Stand-in for the PacketEvents library: the server sets every slot of a window (window 0 is the
// player's own inventory) and the item on the cursor. Layout: the VarInt window id, the VarInt
// state id, a VarInt count, then each slot's item key and VarInt count, then the cursor's.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.List;

public final class WrapperPlayServerWindowItems extends PacketWrapper<WrapperPlayServerWindowItems> {
    private int windowId;
    private int stateId;
    private List<ResourceLocation> items;
    /** The count of each slot's item, in slot order; a count left out is 0. */
    private List<Integer> counts;
    private ResourceLocation carriedItem;
    private int carriedCount;

    public WrapperPlayServerWindowItems(int windowId, int stateId, List<ResourceLocation> items, List<Integer> counts,
            ResourceLocation carriedItem, int carriedCount) {
        super(PacketType.Play.Server.WINDOW_ITEMS);
        this.windowId = windowId;
        this.stateId = stateId;
        this.items = items;
        this.counts = counts;
        this.carriedItem = carriedItem;
        this.carriedCount = carriedCount;
    }

    @Override
    public void read() {
        windowId = readVarInt();
        stateId = readVarInt();
        List<Integer> read = new ArrayList<>();
        items = readList(w -> {
            ResourceLocation item = w.readIdentifier();
            read.add(w.readVarInt());
            return item;
        });
        counts = read;
        carriedItem = readIdentifier();
        carriedCount = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(windowId);
        writeVarInt(stateId);
        writeVarInt(items.size());
        for (int i = 0; i < items.size(); i++) {
            writeIdentifier(items.get(i));
            writeVarInt(i < counts.size() ? counts.get(i) : 0);
        }
        writeIdentifier(carriedItem);
        writeVarInt(carriedCount);
    }

    public int getWindowId() {
        return windowId;
    }

    public int getStateId() {
        return stateId;
    }

    /** Each slot's item key (minecraft:air for none), in slot order. */
    public List<ResourceLocation> getItems() {
        return items;
    }

    public List<Integer> getCounts() {
        return counts;
    }

    public ResourceLocation getCarriedItem() {
        return carriedItem;
    }

    public int getCarriedCount() {
        return carriedCount;
    }
}
