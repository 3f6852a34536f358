// Stand-in for the PacketEvents library: the mob effects, with their protocol ids.
package com.github.retrooper.packetevents.protocol.potion;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;

/** The mob_effect registry of the protocol version this stand-in speaks (26.1). */
public final class PotionTypes {
    private static final Map<Integer, PotionType> BY_ID = new HashMap<>();

    public static final PotionType SPEED = define("speed", 0);
    public static final PotionType SLOWNESS = define("slowness", 1);
    public static final PotionType HASTE = define("haste", 2);
    public static final PotionType MINING_FATIGUE = define("mining_fatigue", 3);
    public static final PotionType STRENGTH = define("strength", 4);
    public static final PotionType INSTANT_HEALTH = define("instant_health", 5);
    public static final PotionType INSTANT_DAMAGE = define("instant_damage", 6);
    public static final PotionType JUMP_BOOST = define("jump_boost", 7);
    public static final PotionType NAUSEA = define("nausea", 8);
    public static final PotionType REGENERATION = define("regeneration", 9);
    public static final PotionType RESISTANCE = define("resistance", 10);
    public static final PotionType FIRE_RESISTANCE = define("fire_resistance", 11);
    public static final PotionType WATER_BREATHING = define("water_breathing", 12);
    public static final PotionType INVISIBILITY = define("invisibility", 13);
    public static final PotionType BLINDNESS = define("blindness", 14);
    public static final PotionType NIGHT_VISION = define("night_vision", 15);
    public static final PotionType HUNGER = define("hunger", 16);
    public static final PotionType WEAKNESS = define("weakness", 17);
    public static final PotionType POISON = define("poison", 18);
    public static final PotionType WITHER = define("wither", 19);
    public static final PotionType HEALTH_BOOST = define("health_boost", 20);
    public static final PotionType ABSORPTION = define("absorption", 21);
    public static final PotionType SATURATION = define("saturation", 22);
    public static final PotionType GLOWING = define("glowing", 23);
    public static final PotionType LEVITATION = define("levitation", 24);
    public static final PotionType LUCK = define("luck", 25);
    public static final PotionType BAD_LUCK = define("bad_luck", 26);
    public static final PotionType SLOW_FALLING = define("slow_falling", 27);
    public static final PotionType CONDUIT_POWER = define("conduit_power", 28);
    public static final PotionType DOLPHINS_GRACE = define("dolphins_grace", 29);
    public static final PotionType BAD_OMEN = define("bad_omen", 30);
    public static final PotionType HERO_OF_THE_VILLAGE = define("hero_of_the_village", 31);
    public static final PotionType DARKNESS = define("darkness", 32);
    public static final PotionType TRIAL_OMEN = define("trial_omen", 33);
    public static final PotionType RAID_OMEN = define("raid_omen", 34);
    public static final PotionType WIND_CHARGED = define("wind_charged", 35);
    public static final PotionType WEAVING = define("weaving", 36);
    public static final PotionType OOZING = define("oozing", 37);
    public static final PotionType INFESTED = define("infested", 38);
    public static final PotionType BREATH_OF_THE_NAUTILUS = define("breath_of_the_nautilus", 39);

    private PotionTypes() {
    }

    private static PotionType define(String key, int id) {
        PotionType type = new PotionType(ResourceLocation.minecraft(key), id);
        BY_ID.put(id, type);
        return type;
    }

    /** The effect of that id, or null when the registry has none. */
    public static PotionType getById(int id, ClientVersion version) {
        return BY_ID.get(id);
    }
}
