package app.epsilon;

/** An entity's position and velocity, read together for a recorded box check. */
record MotionState(Vec3 position, Vec3 velocity) {
}
