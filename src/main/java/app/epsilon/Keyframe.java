package app.epsilon;

public record Keyframe(int index, Interval3 position, Interval3 rotation, Interval3 scale) {
    /**
     * The index also serves as the axis, so any index other than 0 or 1 takes the Z position and
     * rotation. Scale is the same for every axis.
     */
    public static Keyframe of(int index, Transform2 transform) {
        return new Keyframe(
                index,
                Interval3.point(transform.position(index)),
                Interval3.point(transform.rotation(index)),
                Interval3.point(transform.scale())
        );
    }

    public Keyframe withPosition(Interval3 position) {
        return new Keyframe(index, position, rotation, scale);
    }

    public Keyframe withScale(Interval3 scale) {
        return new Keyframe(index, position, rotation, scale);
    }
}
