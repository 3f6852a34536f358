package app.epsilon;

sealed interface Transform4 permits TransformWrapper, DelegatingTransform, IdentityTransform {
    Transform2 apply(Transform2 point);

    /**
     * Applies this transform repeatedly, stopping early once a step yields the same box as its input.
     */
    default Transform2 applyTimes(Transform2 point, int times) {
        Transform2 c = point;
        // When times is 1 or less, the loop is skipped and the transform is applied exactly once.
        // A times of 3 applies it at most three times.
        for (int i = 1; i < times; i++) {
            Transform2 next = apply(c);
            // This returns the input of the step that did not move the box, not that step's
            // output.
            if (TransformChain.sameBox(next, c)) return c;
            c = next;
        }
        return apply(c);
    }

    Keyframe project(int idx, Keyframe current, Transform2 point);

    boolean sameAs(Transform4 other);

    int fingerprint();

    /**
     * Applies this transform to the point with the given axis set from {@code out}, then writes the
     * result's position and rotation on that axis back into {@code out}.
     */
    default void transformPoint(int axis, Transform2 point, double[] out, double[] clobber) {
        // Only out[0] and out[1] are read and overwritten.
        Transform2 moved = apply(point.withAxis(axis, out[0], out[1]));
        out[0] = moved.position(axis);
        out[1] = moved.rotation(axis);
    }
}
