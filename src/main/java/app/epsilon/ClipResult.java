package app.epsilon;

/** Outcome of an edge clearance test. */
enum ClipResult {
    CLIPPED,
    FLIPPED,
    REJECTED,
    INFEASIBLE
}
