package app.epsilon;

/**
 * Which bound IntervalSolver solves for.
 */
enum Mode2 {
    DEFAULT,
    LOWER
}
