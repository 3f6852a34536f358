package app.epsilon;

/**
 * The three vectors and the tag are stored as given; any may be null.
 */
public record Pair32 (Vec3 first, Vec3 second, Vec3 third, BoundingBox tag) {
}
