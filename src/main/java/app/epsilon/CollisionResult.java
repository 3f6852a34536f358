package app.epsilon;

/**
 * How a box meets the blocks of the world: it touches a matching block (HIT), only the box shrunk
 * by one block on each side does (INNER), or it meets none (CLEAR).
 */
public enum CollisionResult {
    HIT,
    INNER,
    CLEAR
}
