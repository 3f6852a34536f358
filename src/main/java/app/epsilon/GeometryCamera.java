package app.epsilon;

/** A linked item in the world that collision checks visit by its position. */
record GeometryCamera(Vec3 position) {
    Vec3 getPosition() {
        return position;
    }
}
