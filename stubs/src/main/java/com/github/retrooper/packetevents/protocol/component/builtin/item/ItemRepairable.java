// Stand-in for the PacketEvents library: the repairable component, the items that repair an item.
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntitySet;

public final class ItemRepairable {
    private final MappedEntitySet<ItemType> items;

    public ItemRepairable(MappedEntitySet<ItemType> items) {
        this.items = items;
    }

    public MappedEntitySet<ItemType> getItems() {
        return items;
    }
}
