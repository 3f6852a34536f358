package app.epsilon;

/**
 * Which cursors a {@link Slot5} entry sets: none, a start and end (RANGE), or one cursor that is
 * FIXED or VARIABLE.
 */
enum SlotKind {
    NONE,
    RANGE,
    FIXED,
    VARIABLE
}
