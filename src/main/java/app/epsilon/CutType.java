package app.epsilon;

/** What produced a cut: a plain axis bound, a cutter shape, or a cut chained or linked to its neighbours. */
enum CutType {
    AXIS,
    CUTTER,
    CHAINED,
    LINKED
}
