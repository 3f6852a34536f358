package app.epsilon;

/** The kind of a lane in the simulation's lane layout. */
enum LaneKind {
    MAIN,
    LINEAR,
    BRANCH,
    LEFT,
    RIGHT,
    EXIT,
    ENTRY,
    SPLIT,
    MERGE,
    SHARED
}
