// Stand-in for the PacketEvents library: the item data components that the project names.
package com.github.retrooper.packetevents.protocol.component;

import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemBees;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemEnchantments;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemRepairable;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemUseCooldown;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemUseEffects;
import com.github.retrooper.packetevents.protocol.component.builtin.item.WritableBookContent;
import com.github.retrooper.packetevents.protocol.component.builtin.item.WrittenBookContent;

import net.kyori.adventure.text.Component;

public final class ComponentTypes {
    public static final ComponentType<Integer> MAX_DAMAGE = new ComponentType<>("max_damage");
    public static final ComponentType<Component> CUSTOM_NAME = new ComponentType<>("custom_name");
    public static final ComponentType<ItemEnchantments> ENCHANTMENTS = new ComponentType<>("enchantments");
    public static final ComponentType<Integer> REPAIR_COST = new ComponentType<>("repair_cost");
    public static final ComponentType<ItemUseCooldown> USE_COOLDOWN = new ComponentType<>("use_cooldown");
    public static final ComponentType<ItemRepairable> REPAIRABLE = new ComponentType<>("repairable");
    public static final ComponentType<ItemEnchantments> STORED_ENCHANTMENTS =
            new ComponentType<>("stored_enchantments");
    public static final ComponentType<WritableBookContent> WRITABLE_BOOK_CONTENT =
            new ComponentType<>("writable_book_content");
    public static final ComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT =
            new ComponentType<>("written_book_content");
    public static final ComponentType<ItemBees> BEES = new ComponentType<>("bees");
    public static final ComponentType<ItemUseEffects> USE_EFFECTS = new ComponentType<>("use_effects");
    /** The project only asks whether an item has it; its value is not read. */
    public static final ComponentType<Object> ATTACK_RANGE = new ComponentType<>("attack_range");

    private ComponentTypes() {
    }
}
