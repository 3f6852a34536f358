// Stand-in for the PacketEvents library: the item types that the project names, with their protocol ids.
package com.github.retrooper.packetevents.protocol.item.type;

import com.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.List;

/** Ids of the item registry of the protocol version this stand-in speaks (26.1). */
public final class ItemTypes {
    public static final ItemType AIR = new ItemType(ResourceLocation.minecraft("air"), 0);
    public static final ItemType BOOK = new ItemType(ResourceLocation.minecraft("book"), 1030);
    public static final ItemType ENCHANTED_BOOK = new ItemType(ResourceLocation.minecraft("enchanted_book"), 1245);
    public static final ItemType BRUSH = new ItemType(ResourceLocation.minecraft("brush"), 1426);

    private static final List<ItemType> KNOWN = List.of(AIR, BOOK, ENCHANTED_BOOK, BRUSH);

    private ItemTypes() {
    }

    /** The item type of that name ("minecraft:book" or "book"), or null for one this stand-in does not know. */
    public static ItemType getByName(String name) {
        ResourceLocation key = new ResourceLocation(name);
        for (ItemType type : KNOWN) {
            if (type.getName().equals(key)) {
                return type;
            }
        }
        return null;
    }
}
