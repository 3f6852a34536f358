package app.epsilon;

import java.util.UUID;

/**
 * Immutable pair; equals and hashCode compare both nanoTime and seed.
 */
record Ticket(long nanoTime, UUID seed) {}
