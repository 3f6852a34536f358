/*
 * Replaces the seventh Transform2 component, or a Keyframe's last interval, with a fixed value,
 * keeping the position and rotation parts.
 */
package app.epsilon;

public record PlainValue(double value) implements Adjustment {

    @Override
    public Transform2 apply(Transform2 position) {
        return new Transform2(
                position.positionX(),
                position.positionY(),
                position.positionZ(),
                position.rotationX(),
                position.rotationY(),
                position.rotationZ(),
                value);
    }

    @Override
    public Keyframe applyAt(int axis, Keyframe keyframe, Transform2 pose) {
        // The result carries the axis passed in, not the keyframe's own.
        return new Keyframe(axis, keyframe.position(), keyframe.rotation(), Interval3.point(value));
    }
}
