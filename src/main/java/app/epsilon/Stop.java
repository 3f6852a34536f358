package app.epsilon;

/**
 * Where a planned stop puts the player and the move that brings it there.
 */
public record Stop(Vec3 position, FloatSet move) {
}
