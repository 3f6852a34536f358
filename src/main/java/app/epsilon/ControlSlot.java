package app.epsilon;

/**
 * A control value of the simulated player: its rotation (YAW, PITCH), the primary and secondary
 * rotation attributes, the maneuver ANGLE and PROGRESS, and the START and END controls of an
 * action.
 */
public enum ControlSlot {
    YAW,
    PITCH,
    PRIMARY,
    SECONDARY,
    ANGLE,
    PROGRESS,
    START,
    END
}
