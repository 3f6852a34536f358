package app.epsilon;

/**
 * The movement packet a client sends for a tick: none, status only (FLYING), rotation, position,
 * or position and rotation.
 */
public enum InputKind {
    NONE,
    FLYING,
    ROTATION,
    POSITION,
    POSITION_ROTATION
}
