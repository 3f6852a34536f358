// Stand-in for the PacketEvents library: the enchantments component (enchantment to level).
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import com.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentType;

import java.util.Map;
import java.util.Objects;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    private final Map<EnchantmentType, Integer> enchantments;

    public ItemEnchantments(Map<EnchantmentType, Integer> enchantments) {
        this.enchantments = Map.copyOf(enchantments);
    }

    public Map<EnchantmentType, Integer> getEnchantments() {
        return enchantments;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments other && other.enchantments.equals(enchantments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enchantments);
    }
}
