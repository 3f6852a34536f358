package app.epsilon;

/**
 * The keys under which a player's AttributeMap holds the attribute values that movement reads.
 */
public enum AttributeKeys {
    MOVEMENT_SPEED,
    SNEAKING_SPEED,
    WALK_SPEED,
    FLY_SPEED,
    GRAVITY,
    JUMP_STRENGTH,
    STEP_HEIGHT,
    MOVEMENT_EFFICIENCY,
    WATER_MOVEMENT_EFFICIENCY,
    FLUID_EFFICIENCY,
    SPEED_EFFICIENCY,
    PATH_BOOST,
    REBOUND,
    BOUNCE_LIMIT
}
