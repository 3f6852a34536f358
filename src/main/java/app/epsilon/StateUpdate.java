package app.epsilon;

/**
 * A change to a mount's equipment state; a null part leaves that part unchanged.
 */
record StateUpdate(Boolean saddleAllowed, Boolean pinned, Byte flags) {
}
