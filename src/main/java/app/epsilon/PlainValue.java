package app.epsilon;

/**
 * apply keeps all six position and rotation fields and replaces only the last component. applyAt
 * sets the keyframe's last interval to the point value.
 */
public record PlainValue(double value) implements Adjustment {

    @Override
    public Position apply(Position position) {
        return new Position(
                position.positionX(),
                position.positionY(),
                position.positionZ(),
                position.rotationX(),
                position.rotationY(),
                position.rotationZ(),
                value);
    }

    @Override
    public Keyframe applyAt(int axis, Keyframe keyframe, Position pose) {
        return new Keyframe(axis, keyframe.position(), keyframe.rotation(), Interval3.point(value));
    }
}
