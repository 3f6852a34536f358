package app.epsilon;

/**
 * Phase of a player state record. Nothing reads it yet beyond its type.
 */
enum StatePhase {
    ACTIVE,
    INACTIVE
}
