package app.epsilon;

/** What a block lookup is made for. */
enum CollisionFlag {
    DEFAULT,
    MOVEMENT,
    COLLISION,
    GROUND,
    HEAD,
    JUMP,
    CLIMBABLE,
    FLUID
}
