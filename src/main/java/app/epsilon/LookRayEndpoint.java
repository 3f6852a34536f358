package app.epsilon;

/**
 * Loads the point that a look ray reaches, for IntervalSearch: from the frame's origin, along the
 * look direction whose angle on axis (0 for yaw, any other for pitch) is the float at slot, in
 * degrees, and whose other angle is the sine table slot lane, as far as the frame's offset along
 * its look. Directions are read from the game's sine table (see DoubleMath). One instance is
 * reused: each load replaces the point.
 */
final class LookRayEndpoint {
    private double x;
    private double y;
    private double z;

    void load(ReachRegion frame, int axis, int lane, int slot) {
        int turned = DoubleMath.cellOfFloat(DoubleMath.floatAt(slot));
        int yaw = axis == 0 ? turned : lane;
        int pitch = axis == 0 ? lane : turned;
        double distance = frame.offset();
        x = frame.originX() + DoubleMath.cosAt(yaw, pitch) * distance;
        y = frame.originY() + DoubleMath.halfWidthAt(pitch) * distance;
        z = frame.originZ() + DoubleMath.sinAt(yaw, pitch) * distance;
    }

    double x() {
        return x;
    }

    double y() {
        return y;
    }

    double z() {
        return z;
    }
}
