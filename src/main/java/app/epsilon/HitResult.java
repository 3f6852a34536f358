package app.epsilon;

/**
 * Record equality compares all four components, including the inside flag.
 */
public record HitResult(PlayerState3 face, BoundingBox block, Vec3 position, boolean inside) {

}
