package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;

/**
 * Which items go where: bundles and what they may hold, and what a mount wears in its saddle and
 * body slots.
 */
final class EquipmentRules {
    private static final String ITEM_REGISTRY = "minecraft:item";
    private static final String CARPETS = "minecraft:wool_carpets";

    private EquipmentRules() {
    }

    private static String key(Actor item) {
        return item.getType().getName().getKey();
    }

    static boolean isBundle(Actor item) {
        String key = key(item);
        return !item.isEmpty() && (key.equals("bundle") || key.endsWith("_bundle"));
    }

    /**
     * Whether the item may go into a bundle: anything but a shulker box.
     */
    static boolean isNotShulkerBox(Actor item) {
        return !key(item).endsWith("shulker_box");
    }

    /**
     * A saddle goes in the saddle slot. The body slot takes carpets on llamas, horse armour on
     * horses, wolf armour on wolves and nautilus armour on nautiluses.
     */
    static boolean canEquipOnEntity(PermissionChecker tags, Actor item, EquipmentSlot slot, EntityType entityType) {
        if (item.isEmpty()) {
            return false;
        }
        String key = key(item);
        if (slot == EquipmentSlot.SADDLE) {
            return key.equals("saddle");
        }
        if (slot != EquipmentSlot.BODY) {
            return false;
        }
        if (entityType == EntityTypes.LLAMA || entityType == EntityTypes.TRADER_LLAMA) {
            return tags.check(ITEM_REGISTRY, CARPETS, item.getType().getName().toString());
        }
        if (entityType == EntityTypes.HORSE) {
            return key.endsWith("_horse_armor");
        }
        if (entityType == EntityTypes.WOLF) {
            return key.equals("wolf_armor");
        }
        if (entityType.isInstanceOf(EntityTypes.ABSTRACT_NAUTILUS)) {
            return key.endsWith("_nautilus_armor");
        }
        return false;
    }
}
