/*
 * Immutable six-component record with equality and hashing generated over all components.
 */
package app.epsilon;

/**
 * Sets built from these drop duplicates only when all six components match.
 */
record Slot3(int row, int col, int span, int fromSide, int toSide, boolean expandable) {}
