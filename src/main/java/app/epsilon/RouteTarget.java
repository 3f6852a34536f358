package app.epsilon;

/**
 * Pairs a target position with its index and configuration vector.
 */
record RouteTarget(
        int index,
        Position target,
        Vec3 config
) {
}
