package app.epsilon;

import java.util.UUID;

/**
 * Immutable pair; equals and hashCode compare both serial and uuid.
 */
record Ticket(long serial, UUID uuid) {}
