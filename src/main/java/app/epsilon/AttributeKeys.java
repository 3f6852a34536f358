package app.epsilon;

import java.util.HashMap;
import java.util.Map;

/**
 * The keys under which a player's AttributeMap holds the attribute values that movement reads.
 * A key that a game attribute stands for has its name and the game's default for a player; the
 * others (values no game attribute names; nothing feeds them) have none.
 */
public enum AttributeKeys {
    MOVEMENT_SPEED("minecraft:movement_speed", 0.1),
    SNEAKING_SPEED("minecraft:sneaking_speed", 0.3),
    WALK_SPEED,
    FLY_SPEED,
    GRAVITY("minecraft:gravity", 0.08),
    JUMP_STRENGTH("minecraft:jump_strength", 0.42),
    STEP_HEIGHT("minecraft:step_height", 0.6),
    MOVEMENT_EFFICIENCY("minecraft:movement_efficiency", 0.0),
    WATER_MOVEMENT_EFFICIENCY("minecraft:water_movement_efficiency", 0.0),
    FLUID_EFFICIENCY,
    SPEED_EFFICIENCY,
    PATH_BOOST,
    REBOUND,
    BOUNCE_LIMIT;

    /** Every key that a game attribute stands for, by that attribute's name. */
    static final Map<String, AttributeKeys> byName = new HashMap<>();

    static {
        for (AttributeKeys key : values()) {
            if (key.key != null) {
                byName.put(key.key, key);
            }
        }
    }

    /** The game attribute's name, or null. */
    final String key;
    /** The game's default of the attribute for a player. */
    final double defaultValue;

    AttributeKeys() {
        this(null, 0);
    }

    AttributeKeys(String key, double defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }
}
