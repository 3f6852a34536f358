package app.epsilon;

public record Keyframe(int index, EntityBox position, EntityBox rotation, EntityBox scale) {
    /**
     * The index also serves as the axis, so any index other than 0 or 1 takes the Z position and
     * rotation. Scale is the same for every axis.
     */
    public static Keyframe of(int index, Transform2 transform) {
        return new Keyframe(
                index,
                EntityBox.of(transform.position(index)),
                EntityBox.of(transform.rotation(index)),
                EntityBox.of(transform.scale())
        );
    }

    public Keyframe withPosition(EntityBox position) {
        return new Keyframe(index, position, rotation, scale);
    }

    public Keyframe withScale(EntityBox scale) {
        return new Keyframe(index, position, rotation, scale);
    }
}
