package app.epsilon;

/** How an entity moved in its last step. */
enum MoveType {
    WALKING,
    STEPPING
}
