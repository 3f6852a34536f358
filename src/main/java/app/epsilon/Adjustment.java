package app.epsilon;

/**
 * Only the six listed types may implement this, so switches over it can be exhaustive.
 */
public sealed interface Adjustment permits ClampTransform, AddValue, SetValue, TranslationTransform, RotationTransform,
        PlainValue {

    Position apply(Position position);

    Keyframe applyAt(int axis, Keyframe keyframe, Position pose);
}
