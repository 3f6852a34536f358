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

    /**
     * Where the lower end of the box at the keyframe's position goes over its stretch: within the
     * position range, which is what is known of it.
     */
    public Interval3 lowerInterval() {
        return position;
    }

    /** Where the upper end of that box goes over the stretch: within the position range too. */
    public Interval3 upperInterval() {
        return position;
    }

    public Keyframe withScale(Interval3 scale) {
        return new Keyframe(index, position, rotation, scale);
    }
}
