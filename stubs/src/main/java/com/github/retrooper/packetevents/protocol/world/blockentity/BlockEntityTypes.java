// Stand-in for the PacketEvents library: the block entity types, with their protocol ids.
package com.github.retrooper.packetevents.protocol.world.blockentity;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The block_entity_type registry in the game's registration order; shelf and
 * copper_golem_statue, the newest, come last.
 */
public final class BlockEntityTypes {
    private static final List<BlockEntityType> BY_ID = new ArrayList<>();

    public static final BlockEntityType FURNACE = define("furnace", 0);
    public static final BlockEntityType CHEST = define("chest", 1);
    public static final BlockEntityType TRAPPED_CHEST = define("trapped_chest", 2);
    public static final BlockEntityType ENDER_CHEST = define("ender_chest", 3);
    public static final BlockEntityType JUKEBOX = define("jukebox", 4);
    public static final BlockEntityType DISPENSER = define("dispenser", 5);
    public static final BlockEntityType DROPPER = define("dropper", 6);
    public static final BlockEntityType SIGN = define("sign", 7);
    public static final BlockEntityType HANGING_SIGN = define("hanging_sign", 8);
    public static final BlockEntityType MOB_SPAWNER = define("mob_spawner", 9);
    public static final BlockEntityType CREAKING_HEART = define("creaking_heart", 10);
    public static final BlockEntityType PISTON = define("piston", 11);
    public static final BlockEntityType BREWING_STAND = define("brewing_stand", 12);
    public static final BlockEntityType ENCHANTING_TABLE = define("enchanting_table", 13);
    public static final BlockEntityType END_PORTAL = define("end_portal", 14);
    public static final BlockEntityType BEACON = define("beacon", 15);
    public static final BlockEntityType SKULL = define("skull", 16);
    public static final BlockEntityType DAYLIGHT_DETECTOR = define("daylight_detector", 17);
    public static final BlockEntityType HOPPER = define("hopper", 18);
    public static final BlockEntityType COMPARATOR = define("comparator", 19);
    public static final BlockEntityType BANNER = define("banner", 20);
    public static final BlockEntityType STRUCTURE_BLOCK = define("structure_block", 21);
    public static final BlockEntityType END_GATEWAY = define("end_gateway", 22);
    public static final BlockEntityType COMMAND_BLOCK = define("command_block", 23);
    public static final BlockEntityType SHULKER_BOX = define("shulker_box", 24);
    public static final BlockEntityType BED = define("bed", 25);
    public static final BlockEntityType CONDUIT = define("conduit", 26);
    public static final BlockEntityType BARREL = define("barrel", 27);
    public static final BlockEntityType SMOKER = define("smoker", 28);
    public static final BlockEntityType BLAST_FURNACE = define("blast_furnace", 29);
    public static final BlockEntityType LECTERN = define("lectern", 30);
    public static final BlockEntityType BELL = define("bell", 31);
    public static final BlockEntityType JIGSAW = define("jigsaw", 32);
    public static final BlockEntityType CAMPFIRE = define("campfire", 33);
    public static final BlockEntityType BEEHIVE = define("beehive", 34);
    public static final BlockEntityType SCULK_SENSOR = define("sculk_sensor", 35);
    public static final BlockEntityType CALIBRATED_SCULK_SENSOR = define("calibrated_sculk_sensor", 36);
    public static final BlockEntityType SCULK_CATALYST = define("sculk_catalyst", 37);
    public static final BlockEntityType SCULK_SHRIEKER = define("sculk_shrieker", 38);
    public static final BlockEntityType CHISELED_BOOKSHELF = define("chiseled_bookshelf", 39);
    public static final BlockEntityType BRUSHABLE_BLOCK = define("brushable_block", 40);
    public static final BlockEntityType DECORATED_POT = define("decorated_pot", 41);
    public static final BlockEntityType CRAFTER = define("crafter", 42);
    public static final BlockEntityType TRIAL_SPAWNER = define("trial_spawner", 43);
    public static final BlockEntityType VAULT = define("vault", 44);
    public static final BlockEntityType TEST_BLOCK = define("test_block", 45);
    public static final BlockEntityType TEST_INSTANCE_BLOCK = define("test_instance_block", 46);
    public static final BlockEntityType SHELF = define("shelf", 47);
    public static final BlockEntityType COPPER_GOLEM_STATUE = define("copper_golem_statue", 48);

    private BlockEntityTypes() {
    }

    private static BlockEntityType define(String key, int id) {
        BlockEntityType type = new BlockEntityType(ResourceLocation.minecraft(key), id);
        BY_ID.add(type);
        return type;
    }

    /** The type of that id, or null when the registry has none. */
    public static BlockEntityType getById(ClientVersion version, int id) {
        return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : null;
    }
}
