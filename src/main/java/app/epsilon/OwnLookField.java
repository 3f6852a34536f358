package app.epsilon;

/**
 * The fields of a player's own position and look.
 */
enum OwnLookField {
    X,
    Y,
    Z,
    YAW,
    PITCH,
    HEAD_YAW,
    BODY_YAW,
    ON_GROUND
}
