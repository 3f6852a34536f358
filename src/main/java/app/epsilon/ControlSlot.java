package app.epsilon;

/**
 * A rotation value of the simulated player: its YAW or its PITCH. The callers also name the yaw
 * PRIMARY, ANGLE or START and the pitch SECONDARY, PROGRESS or END (MoveResolver steers the
 * simulation's yaw through PRIMARY; the maneuver code turns ANGLE into a yaw window; a look region
 * takes START or ANGLE as its yaw and END or PROGRESS as its pitch): each is the same value.
 */
public enum ControlSlot {
    YAW,
    PITCH;

    public static final ControlSlot PRIMARY = YAW, ANGLE = YAW, START = YAW;
    public static final ControlSlot SECONDARY = PITCH, PROGRESS = PITCH, END = PITCH;
}
