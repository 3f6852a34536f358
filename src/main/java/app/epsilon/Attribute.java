package app.epsilon;

/**
 * The eight points of a FloatSpan; each constant's ordinal is its slot in the span's slot array.
 */
public enum Attribute {
    START,
    TARGET,
    MID,
    MID_ANGLE,
    END,
    END_ANGLE,
    SIDE,
    SIDE_ANGLE
}
