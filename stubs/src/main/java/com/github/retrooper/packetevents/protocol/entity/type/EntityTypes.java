// Stand-in for the PacketEvents library: the entity types, with their protocol ids.
package com.github.retrooper.packetevents.protocol.entity.type;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;

/**
 * The entity registry of the protocol version this stand-in speaks (26.1), and the two abstract
 * kinds that the project asks about, which have no id.
 */
public final class EntityTypes {
    private static final Map<Integer, EntityType> BY_ID = new HashMap<>();

    public static final EntityType ABSTRACT_HORSE = new EntityType(ResourceLocation.minecraft("abstract_horse"), -1, null);
    public static final EntityType ABSTRACT_NAUTILUS = new EntityType(ResourceLocation.minecraft("abstract_nautilus"), -1, null);

    public static final EntityType ACACIA_BOAT = define("acacia_boat", 0, null);
    public static final EntityType ACACIA_CHEST_BOAT = define("acacia_chest_boat", 1, null);
    public static final EntityType ALLAY = define("allay", 2, null);
    public static final EntityType AREA_EFFECT_CLOUD = define("area_effect_cloud", 3, null);
    public static final EntityType ARMADILLO = define("armadillo", 4, null);
    public static final EntityType ARMOR_STAND = define("armor_stand", 5, null);
    public static final EntityType ARROW = define("arrow", 6, null);
    public static final EntityType AXOLOTL = define("axolotl", 7, null);
    public static final EntityType BAMBOO_CHEST_RAFT = define("bamboo_chest_raft", 8, null);
    public static final EntityType BAMBOO_RAFT = define("bamboo_raft", 9, null);
    public static final EntityType BAT = define("bat", 10, null);
    public static final EntityType BEE = define("bee", 11, null);
    public static final EntityType BIRCH_BOAT = define("birch_boat", 12, null);
    public static final EntityType BIRCH_CHEST_BOAT = define("birch_chest_boat", 13, null);
    public static final EntityType BLAZE = define("blaze", 14, null);
    public static final EntityType BLOCK_DISPLAY = define("block_display", 15, null);
    public static final EntityType BOGGED = define("bogged", 16, null);
    public static final EntityType BREEZE = define("breeze", 17, null);
    public static final EntityType BREEZE_WIND_CHARGE = define("breeze_wind_charge", 18, null);
    public static final EntityType CAMEL = define("camel", 19, ABSTRACT_HORSE);
    public static final EntityType CAMEL_HUSK = define("camel_husk", 20, ABSTRACT_HORSE);
    public static final EntityType CAT = define("cat", 21, null);
    public static final EntityType CAVE_SPIDER = define("cave_spider", 22, null);
    public static final EntityType CHERRY_BOAT = define("cherry_boat", 23, null);
    public static final EntityType CHERRY_CHEST_BOAT = define("cherry_chest_boat", 24, null);
    public static final EntityType CHEST_MINECART = define("chest_minecart", 25, null);
    public static final EntityType CHICKEN = define("chicken", 26, null);
    public static final EntityType COD = define("cod", 27, null);
    public static final EntityType COPPER_GOLEM = define("copper_golem", 28, null);
    public static final EntityType COMMAND_BLOCK_MINECART = define("command_block_minecart", 29, null);
    public static final EntityType COW = define("cow", 30, null);
    public static final EntityType CREAKING = define("creaking", 31, null);
    public static final EntityType CREEPER = define("creeper", 32, null);
    public static final EntityType DARK_OAK_BOAT = define("dark_oak_boat", 33, null);
    public static final EntityType DARK_OAK_CHEST_BOAT = define("dark_oak_chest_boat", 34, null);
    public static final EntityType DOLPHIN = define("dolphin", 35, null);
    public static final EntityType DONKEY = define("donkey", 36, ABSTRACT_HORSE);
    public static final EntityType DRAGON_FIREBALL = define("dragon_fireball", 37, null);
    public static final EntityType DROWNED = define("drowned", 38, null);
    public static final EntityType EGG = define("egg", 39, null);
    public static final EntityType ELDER_GUARDIAN = define("elder_guardian", 40, null);
    public static final EntityType ENDERMAN = define("enderman", 41, null);
    public static final EntityType ENDERMITE = define("endermite", 42, null);
    public static final EntityType ENDER_DRAGON = define("ender_dragon", 43, null);
    public static final EntityType ENDER_PEARL = define("ender_pearl", 44, null);
    public static final EntityType END_CRYSTAL = define("end_crystal", 45, null);
    public static final EntityType EVOKER = define("evoker", 46, null);
    public static final EntityType EVOKER_FANGS = define("evoker_fangs", 47, null);
    public static final EntityType EXPERIENCE_BOTTLE = define("experience_bottle", 48, null);
    public static final EntityType EXPERIENCE_ORB = define("experience_orb", 49, null);
    public static final EntityType EYE_OF_ENDER = define("eye_of_ender", 50, null);
    public static final EntityType FALLING_BLOCK = define("falling_block", 51, null);
    public static final EntityType FIREBALL = define("fireball", 52, null);
    public static final EntityType FIREWORK_ROCKET = define("firework_rocket", 53, null);
    public static final EntityType FOX = define("fox", 54, null);
    public static final EntityType FROG = define("frog", 55, null);
    public static final EntityType FURNACE_MINECART = define("furnace_minecart", 56, null);
    public static final EntityType GHAST = define("ghast", 57, null);
    public static final EntityType HAPPY_GHAST = define("happy_ghast", 58, null);
    public static final EntityType GIANT = define("giant", 59, null);
    public static final EntityType GLOW_ITEM_FRAME = define("glow_item_frame", 60, null);
    public static final EntityType GLOW_SQUID = define("glow_squid", 61, null);
    public static final EntityType GOAT = define("goat", 62, null);
    public static final EntityType GUARDIAN = define("guardian", 63, null);
    public static final EntityType HOGLIN = define("hoglin", 64, null);
    public static final EntityType HOPPER_MINECART = define("hopper_minecart", 65, null);
    public static final EntityType HORSE = define("horse", 66, ABSTRACT_HORSE);
    public static final EntityType HUSK = define("husk", 67, null);
    public static final EntityType ILLUSIONER = define("illusioner", 68, null);
    public static final EntityType INTERACTION = define("interaction", 69, null);
    public static final EntityType IRON_GOLEM = define("iron_golem", 70, null);
    public static final EntityType ITEM = define("item", 71, null);
    public static final EntityType ITEM_DISPLAY = define("item_display", 72, null);
    public static final EntityType ITEM_FRAME = define("item_frame", 73, null);
    public static final EntityType JUNGLE_BOAT = define("jungle_boat", 74, null);
    public static final EntityType JUNGLE_CHEST_BOAT = define("jungle_chest_boat", 75, null);
    public static final EntityType LEASH_KNOT = define("leash_knot", 76, null);
    public static final EntityType LIGHTNING_BOLT = define("lightning_bolt", 77, null);
    public static final EntityType LLAMA = define("llama", 78, ABSTRACT_HORSE);
    public static final EntityType LLAMA_SPIT = define("llama_spit", 79, null);
    public static final EntityType MAGMA_CUBE = define("magma_cube", 80, null);
    public static final EntityType MANGROVE_BOAT = define("mangrove_boat", 81, null);
    public static final EntityType MANGROVE_CHEST_BOAT = define("mangrove_chest_boat", 82, null);
    public static final EntityType MANNEQUIN = define("mannequin", 83, null);
    public static final EntityType MARKER = define("marker", 84, null);
    public static final EntityType MINECART = define("minecart", 85, null);
    public static final EntityType MOOSHROOM = define("mooshroom", 86, null);
    public static final EntityType MULE = define("mule", 87, ABSTRACT_HORSE);
    public static final EntityType NAUTILUS = define("nautilus", 88, ABSTRACT_NAUTILUS);
    public static final EntityType OAK_BOAT = define("oak_boat", 89, null);
    public static final EntityType OAK_CHEST_BOAT = define("oak_chest_boat", 90, null);
    public static final EntityType OCELOT = define("ocelot", 91, null);
    public static final EntityType OMINOUS_ITEM_SPAWNER = define("ominous_item_spawner", 92, null);
    public static final EntityType PAINTING = define("painting", 93, null);
    public static final EntityType PALE_OAK_BOAT = define("pale_oak_boat", 94, null);
    public static final EntityType PALE_OAK_CHEST_BOAT = define("pale_oak_chest_boat", 95, null);
    public static final EntityType PANDA = define("panda", 96, null);
    public static final EntityType PARCHED = define("parched", 97, null);
    public static final EntityType PARROT = define("parrot", 98, null);
    public static final EntityType PHANTOM = define("phantom", 99, null);
    public static final EntityType PIG = define("pig", 100, null);
    public static final EntityType PIGLIN = define("piglin", 101, null);
    public static final EntityType PIGLIN_BRUTE = define("piglin_brute", 102, null);
    public static final EntityType PILLAGER = define("pillager", 103, null);
    public static final EntityType POLAR_BEAR = define("polar_bear", 104, null);
    public static final EntityType SPLASH_POTION = define("splash_potion", 105, null);
    public static final EntityType LINGERING_POTION = define("lingering_potion", 106, null);
    public static final EntityType PUFFERFISH = define("pufferfish", 107, null);
    public static final EntityType RABBIT = define("rabbit", 108, null);
    public static final EntityType RAVAGER = define("ravager", 109, null);
    public static final EntityType SALMON = define("salmon", 110, null);
    public static final EntityType SHEEP = define("sheep", 111, null);
    public static final EntityType SHULKER = define("shulker", 112, null);
    public static final EntityType SHULKER_BULLET = define("shulker_bullet", 113, null);
    public static final EntityType SILVERFISH = define("silverfish", 114, null);
    public static final EntityType SKELETON = define("skeleton", 115, null);
    public static final EntityType SKELETON_HORSE = define("skeleton_horse", 116, ABSTRACT_HORSE);
    public static final EntityType SLIME = define("slime", 117, null);
    public static final EntityType SMALL_FIREBALL = define("small_fireball", 118, null);
    public static final EntityType SNIFFER = define("sniffer", 119, null);
    public static final EntityType SNOWBALL = define("snowball", 120, null);
    public static final EntityType SNOW_GOLEM = define("snow_golem", 121, null);
    public static final EntityType SPAWNER_MINECART = define("spawner_minecart", 122, null);
    public static final EntityType SPECTRAL_ARROW = define("spectral_arrow", 123, null);
    public static final EntityType SPIDER = define("spider", 124, null);
    public static final EntityType SPRUCE_BOAT = define("spruce_boat", 125, null);
    public static final EntityType SPRUCE_CHEST_BOAT = define("spruce_chest_boat", 126, null);
    public static final EntityType SQUID = define("squid", 127, null);
    public static final EntityType STRAY = define("stray", 128, null);
    public static final EntityType STRIDER = define("strider", 129, null);
    public static final EntityType TADPOLE = define("tadpole", 130, null);
    public static final EntityType TEXT_DISPLAY = define("text_display", 131, null);
    public static final EntityType TNT = define("tnt", 132, null);
    public static final EntityType TNT_MINECART = define("tnt_minecart", 133, null);
    public static final EntityType TRADER_LLAMA = define("trader_llama", 134, ABSTRACT_HORSE);
    public static final EntityType TRIDENT = define("trident", 135, null);
    public static final EntityType TROPICAL_FISH = define("tropical_fish", 136, null);
    public static final EntityType TURTLE = define("turtle", 137, null);
    public static final EntityType VEX = define("vex", 138, null);
    public static final EntityType VILLAGER = define("villager", 139, null);
    public static final EntityType VINDICATOR = define("vindicator", 140, null);
    public static final EntityType WANDERING_TRADER = define("wandering_trader", 141, null);
    public static final EntityType WARDEN = define("warden", 142, null);
    public static final EntityType WIND_CHARGE = define("wind_charge", 143, null);
    public static final EntityType WITCH = define("witch", 144, null);
    public static final EntityType WITHER = define("wither", 145, null);
    public static final EntityType WITHER_SKELETON = define("wither_skeleton", 146, null);
    public static final EntityType WITHER_SKULL = define("wither_skull", 147, null);
    public static final EntityType WOLF = define("wolf", 148, null);
    public static final EntityType ZOGLIN = define("zoglin", 149, null);
    public static final EntityType ZOMBIE = define("zombie", 150, null);
    public static final EntityType ZOMBIE_HORSE = define("zombie_horse", 151, ABSTRACT_HORSE);
    public static final EntityType ZOMBIE_NAUTILUS = define("zombie_nautilus", 152, ABSTRACT_NAUTILUS);
    public static final EntityType ZOMBIE_VILLAGER = define("zombie_villager", 153, null);
    public static final EntityType ZOMBIFIED_PIGLIN = define("zombified_piglin", 154, null);
    public static final EntityType PLAYER = define("player", 155, null);
    public static final EntityType FISHING_BOBBER = define("fishing_bobber", 156, null);

    private EntityTypes() {
    }

    private static EntityType define(String key, int id, EntityType parent) {
        EntityType type = new EntityType(ResourceLocation.minecraft(key), id, parent);
        BY_ID.put(id, type);
        return type;
    }

    /** The type of that id, or null when the registry has none. */
    public static EntityType getById(ClientVersion version, int id) {
        return BY_ID.get(id);
    }
}
