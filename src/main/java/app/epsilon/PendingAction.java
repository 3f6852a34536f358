package app.epsilon;

/**
 * Neither component is checked, so either may be null.
 */
record PendingAction(Payload2 entry, Tick reason) {}
