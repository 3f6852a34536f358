package app.epsilon;

/** The kind of a coupling between two path constraints. */
enum CouplingKind {
    FREE,
    DAMPED,
    LOOSE,
    RIGID,
    LOCKED,
    ELASTIC,
    BOUNDED,
    RADIAL
}
