/*
 * Sealed contract for six adjustments, each rewriting a whole Transform2 or one axis's Keyframe.
 */
package app.epsilon;

public sealed interface Adjustment permits ClampTransform, AddValue, SetValue, TranslationTransform, RotationTransform,
        PlainValue {

    Transform2 apply(Transform2 position);

    Keyframe applyAt(int axis, Keyframe keyframe, Transform2 pose);
}
