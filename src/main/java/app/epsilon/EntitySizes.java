package app.epsilon;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's box size of each entity type (its width, and its height up from its position), by the
 * type's registry name, as a session knows its tracked entities (a player is "minecraft:player").
 * A type left out has no box: the nautilus kinds, whose size is not known here.
 */
final class EntitySizes {
    private static final Map<String, double[]> SIZES = new HashMap<>();

    static {
        for (String boat : new String[] {"acacia", "birch", "cherry", "dark_oak", "jungle", "mangrove", "oak",
                "pale_oak", "spruce"}) {
            size(boat + "_boat", 1.375, 0.5625);
            size(boat + "_chest_boat", 1.375, 0.5625);
        }
        size("bamboo_raft", 1.375, 0.5625);
        size("bamboo_chest_raft", 1.375, 0.5625);
        for (String minecart : new String[] {"minecart", "chest_minecart", "command_block_minecart",
                "furnace_minecart", "hopper_minecart", "spawner_minecart", "tnt_minecart"}) {
            size(minecart, 0.98, 0.7);
        }
        for (String horse : new String[] {"horse", "mule", "skeleton_horse", "zombie_horse"}) {
            size(horse, 1.3964844, 1.6);
        }
        for (String humanoid : new String[] {"zombie", "husk", "drowned", "zombie_villager", "zombified_piglin",
                "piglin", "piglin_brute", "villager", "wandering_trader", "evoker", "illusioner", "pillager",
                "vindicator", "witch"}) {
            size(humanoid, 0.6, 1.95);
        }
        for (String skeleton : new String[] {"skeleton", "stray", "bogged", "parched"}) {
            size(skeleton, 0.6, 1.99);
        }
        for (String small : new String[] {"item", "egg", "ender_pearl", "experience_bottle", "eye_of_ender",
                "firework_rocket", "llama_spit", "splash_potion", "lingering_potion", "snowball",
                "fishing_bobber", "ominous_item_spawner"}) {
            size(small, 0.25, 0.25);
        }
        for (String charge : new String[] {"small_fireball", "shulker_bullet", "wither_skull", "wind_charge",
                "breeze_wind_charge"}) {
            size(charge, 0.3125, 0.3125);
        }
        for (String none : new String[] {"block_display", "item_display", "text_display", "interaction", "marker",
                "lightning_bolt"}) {
            size(none, 0, 0);
        }
        size("player", 0.6, 1.8);
        size("mannequin", 0.6, 1.8);
        size("allay", 0.35, 0.6);
        size("area_effect_cloud", 6.0, 0.5);
        size("armadillo", 0.7, 0.65);
        size("armor_stand", 0.5, 1.975);
        size("arrow", 0.5, 0.5);
        size("spectral_arrow", 0.5, 0.5);
        size("trident", 0.5, 0.5);
        size("axolotl", 0.75, 0.42);
        size("bat", 0.5, 0.9);
        size("bee", 0.7, 0.6);
        size("blaze", 0.6, 1.8);
        size("breeze", 0.6, 1.77);
        size("camel", 1.7, 2.375);
        size("camel_husk", 1.7, 2.375);
        size("cat", 0.6, 0.7);
        size("ocelot", 0.6, 0.7);
        size("cave_spider", 0.7, 0.5);
        size("spider", 1.4, 0.9);
        size("chicken", 0.4, 0.7);
        size("cod", 0.5, 0.3);
        size("salmon", 0.7, 0.4);
        size("pufferfish", 0.7, 0.7);
        size("tropical_fish", 0.5, 0.4);
        size("copper_golem", 0.49, 0.98);
        size("cow", 0.9, 1.4);
        size("mooshroom", 0.9, 1.4);
        size("creaking", 0.9, 2.7);
        size("creeper", 0.6, 1.7);
        size("dolphin", 0.9, 0.6);
        size("donkey", 1.3964844, 1.5);
        size("dragon_fireball", 1.0, 1.0);
        size("fireball", 1.0, 1.0);
        size("elder_guardian", 1.9975, 1.9975);
        size("guardian", 0.85, 0.85);
        size("enderman", 0.6, 2.9);
        size("endermite", 0.4, 0.3);
        size("silverfish", 0.4, 0.3);
        size("ender_dragon", 16.0, 8.0);
        size("end_crystal", 2.0, 2.0);
        size("evoker_fangs", 0.5, 0.8);
        size("experience_orb", 0.5, 0.5);
        size("falling_block", 0.98, 0.98);
        size("tnt", 0.98, 0.98);
        size("fox", 0.6, 0.7);
        size("frog", 0.5, 0.5);
        size("tadpole", 0.4, 0.3);
        size("ghast", 4.0, 4.0);
        size("happy_ghast", 4.0, 4.0);
        size("giant", 3.6, 12.0);
        size("glow_item_frame", 0.5, 0.5);
        size("item_frame", 0.5, 0.5);
        size("painting", 0.5, 0.5);
        size("leash_knot", 0.375, 0.5);
        size("glow_squid", 0.8, 0.8);
        size("squid", 0.8, 0.8);
        size("goat", 0.9, 1.3);
        size("sheep", 0.9, 1.3);
        size("hoglin", 1.3964844, 1.4);
        size("zoglin", 1.3964844, 1.4);
        size("iron_golem", 1.4, 2.7);
        size("snow_golem", 0.7, 1.9);
        size("llama", 0.9, 1.87);
        size("trader_llama", 0.9, 1.87);
        size("magma_cube", 0.52, 0.52);
        size("slime", 0.52, 0.52);
        size("panda", 1.3, 1.25);
        size("parrot", 0.5, 0.9);
        size("phantom", 0.9, 0.5);
        size("pig", 0.9, 0.9);
        size("polar_bear", 1.4, 1.4);
        size("rabbit", 0.4, 0.5);
        size("ravager", 1.95, 2.2);
        size("shulker", 1.0, 1.0);
        size("sniffer", 1.9, 1.75);
        size("strider", 0.9, 1.7);
        size("turtle", 1.2, 0.4);
        size("vex", 0.4, 0.8);
        size("warden", 0.9, 2.9);
        size("wither", 0.9, 3.5);
        size("wither_skeleton", 0.7, 2.4);
        size("wolf", 0.6, 0.85);
    }

    private EntitySizes() {
    }

    private static void size(String name, double width, double height) {
        SIZES.put("minecraft:" + name, new double[] {width, height});
    }

    /** The box of an entity of that type at that position, or null for a type of no known size. */
    static BoundingBox boxAt(String type, Vec3 position) {
        double[] size = SIZES.get(type);
        if (size == null) {
            return null;
        }
        double half = size[0] / 2;
        return new BoundingBox(position.x() - half, position.y(), position.z() - half, position.x() + half,
                position.y() + size[1], position.z() + half);
    }
}
