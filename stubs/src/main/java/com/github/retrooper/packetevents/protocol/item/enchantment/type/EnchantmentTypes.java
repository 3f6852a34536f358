// Stand-in for the PacketEvents library: the enchantments built into the server.
package com.github.retrooper.packetevents.protocol.item.enchantment.type;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntitySet;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.SimpleRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * The enchantment registry of the protocol version this stand-in speaks (26.1), in key order.
 * Each entry has its maximum level, its anvil cost (1, 2, 4 or 8 for a weight of 10, 5, 2 or 1),
 * the item tag enchantable/CATEGORY it applies to, and the enchantments it excludes.
 */
public final class EnchantmentTypes {
    private static final List<EnchantmentType> ENTRIES = new ArrayList<>();

    public static final EnchantmentType AQUA_AFFINITY = define("aqua_affinity", 0, 1, 4, "head_armor", List.of());
    public static final EnchantmentType BANE_OF_ARTHROPODS = define("bane_of_arthropods", 1, 5, 2, "weapon", List.of("breach", "density", "impaling", "sharpness", "smite"));
    public static final EnchantmentType BINDING_CURSE = define("binding_curse", 2, 1, 8, "equippable", List.of());
    public static final EnchantmentType BLAST_PROTECTION = define("blast_protection", 3, 4, 4, "armor", List.of("fire_protection", "projectile_protection", "protection"));
    public static final EnchantmentType BREACH = define("breach", 4, 4, 4, "mace", List.of("bane_of_arthropods", "density", "impaling", "sharpness", "smite"));
    public static final EnchantmentType CHANNELING = define("channeling", 5, 1, 8, "trident", List.of("riptide"));
    public static final EnchantmentType DENSITY = define("density", 6, 5, 2, "mace", List.of("bane_of_arthropods", "breach", "impaling", "sharpness", "smite"));
    public static final EnchantmentType DEPTH_STRIDER = define("depth_strider", 7, 3, 4, "foot_armor", List.of("frost_walker"));
    public static final EnchantmentType EFFICIENCY = define("efficiency", 8, 5, 1, "mining", List.of());
    public static final EnchantmentType FEATHER_FALLING = define("feather_falling", 9, 4, 2, "foot_armor", List.of());
    public static final EnchantmentType FIRE_ASPECT = define("fire_aspect", 10, 2, 4, "fire_aspect", List.of());
    public static final EnchantmentType FIRE_PROTECTION = define("fire_protection", 11, 4, 2, "armor", List.of("blast_protection", "projectile_protection", "protection"));
    public static final EnchantmentType FLAME = define("flame", 12, 1, 4, "bow", List.of());
    public static final EnchantmentType FORTUNE = define("fortune", 13, 3, 4, "mining_loot", List.of("silk_touch"));
    public static final EnchantmentType FROST_WALKER = define("frost_walker", 14, 2, 4, "foot_armor", List.of("depth_strider"));
    public static final EnchantmentType IMPALING = define("impaling", 15, 5, 4, "trident", List.of("bane_of_arthropods", "breach", "density", "sharpness", "smite"));
    public static final EnchantmentType INFINITY = define("infinity", 16, 1, 8, "bow", List.of("mending"));
    public static final EnchantmentType KNOCKBACK = define("knockback", 17, 2, 2, "melee_weapon", List.of());
    public static final EnchantmentType LOOTING = define("looting", 18, 3, 4, "melee_weapon", List.of());
    public static final EnchantmentType LOYALTY = define("loyalty", 19, 3, 2, "trident", List.of("riptide"));
    public static final EnchantmentType LUCK_OF_THE_SEA = define("luck_of_the_sea", 20, 3, 4, "fishing", List.of());
    public static final EnchantmentType LUNGE = define("lunge", 21, 3, 2, "lunge", List.of());
    public static final EnchantmentType LURE = define("lure", 22, 3, 4, "fishing", List.of());
    public static final EnchantmentType MENDING = define("mending", 23, 1, 4, "durability", List.of("infinity"));
    public static final EnchantmentType MULTISHOT = define("multishot", 24, 1, 4, "crossbow", List.of("piercing"));
    public static final EnchantmentType PIERCING = define("piercing", 25, 4, 1, "crossbow", List.of("multishot"));
    public static final EnchantmentType POWER = define("power", 26, 5, 1, "bow", List.of());
    public static final EnchantmentType PROJECTILE_PROTECTION = define("projectile_protection", 27, 4, 2, "armor", List.of("blast_protection", "fire_protection", "protection"));
    public static final EnchantmentType PROTECTION = define("protection", 28, 4, 1, "armor", List.of("blast_protection", "fire_protection", "projectile_protection"));
    public static final EnchantmentType PUNCH = define("punch", 29, 2, 4, "bow", List.of());
    public static final EnchantmentType QUICK_CHARGE = define("quick_charge", 30, 3, 2, "crossbow", List.of());
    public static final EnchantmentType RESPIRATION = define("respiration", 31, 3, 4, "head_armor", List.of());
    public static final EnchantmentType RIPTIDE = define("riptide", 32, 3, 4, "trident", List.of("channeling", "loyalty"));
    public static final EnchantmentType SHARPNESS = define("sharpness", 33, 5, 1, "sharp_weapon", List.of("bane_of_arthropods", "breach", "density", "impaling", "smite"));
    public static final EnchantmentType SILK_TOUCH = define("silk_touch", 34, 1, 8, "mining_loot", List.of("fortune"));
    public static final EnchantmentType SMITE = define("smite", 35, 5, 2, "weapon", List.of("bane_of_arthropods", "breach", "density", "impaling", "sharpness"));
    public static final EnchantmentType SOUL_SPEED = define("soul_speed", 36, 3, 8, "foot_armor", List.of());
    public static final EnchantmentType SWEEPING_EDGE = define("sweeping_edge", 37, 3, 4, "sweeping", List.of());
    public static final EnchantmentType SWIFT_SNEAK = define("swift_sneak", 38, 3, 8, "leg_armor", List.of());
    public static final EnchantmentType THORNS = define("thorns", 39, 3, 8, "armor", List.of());
    public static final EnchantmentType UNBREAKING = define("unbreaking", 40, 3, 2, "durability", List.of());
    public static final EnchantmentType VANISHING_CURSE = define("vanishing_curse", 41, 1, 8, "vanishing", List.of());
    public static final EnchantmentType WIND_BURST = define("wind_burst", 42, 3, 4, "mace", List.of());

    public static final IRegistry<EnchantmentType> REGISTRY =
            new SimpleRegistry<>(ResourceLocation.minecraft("enchantment"), ENTRIES);

    private EnchantmentTypes() {
    }

    private static EnchantmentType define(String key, int id, int maxLevel, int anvilCost, String category,
            List<String> exclusive) {
        EnchantmentType type = new EnchantmentType(ResourceLocation.minecraft(key), id, new EnchantmentDefinition(
                new MappedEntitySet<ItemType>(ResourceLocation.minecraft("enchantable/" + category), null),
                maxLevel, anvilCost, exclusive.stream().map(ResourceLocation::minecraft).toList()));
        ENTRIES.add(type);
        return type;
    }
}
