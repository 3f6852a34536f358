package app.epsilon;

/**
 * Record fields are final, but the referenced objects are not copied.
 */
record StageSpec(EvalContext config, Vec3 scale, Vector transform, int stage) {
}
