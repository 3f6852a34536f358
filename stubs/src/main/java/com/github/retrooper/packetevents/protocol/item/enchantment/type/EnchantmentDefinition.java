// Stand-in for the PacketEvents library: what an enchantment applies to and what it costs.
package com.github.retrooper.packetevents.protocol.item.enchantment.type;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntitySet;
import com.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.List;

public final class EnchantmentDefinition {
    private final MappedEntitySet<ItemType> supportedItems;
    private final int maxLevel;
    private final int anvilCost;
    private final List<ResourceLocation> exclusiveSet;

    public EnchantmentDefinition(MappedEntitySet<ItemType> supportedItems, int maxLevel, int anvilCost,
            List<ResourceLocation> exclusiveSet) {
        this.supportedItems = supportedItems;
        this.maxLevel = maxLevel;
        this.anvilCost = anvilCost;
        this.exclusiveSet = List.copyOf(exclusiveSet);
    }

    /** The items it applies to: an item tag. */
    public MappedEntitySet<ItemType> getSupportedItems() {
        return supportedItems;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getAnvilCost() {
        return anvilCost;
    }

    /** The keys of the enchantments that cannot stand beside it on one item. */
    public List<ResourceLocation> getExclusiveSet() {
        return exclusiveSet;
    }
}
