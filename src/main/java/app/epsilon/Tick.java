package app.epsilon;

/**
 * Snapshot for HandSide: START stores now, and canRenew measures budget against since.
 */
public record Tick(long now, long budget) {}
