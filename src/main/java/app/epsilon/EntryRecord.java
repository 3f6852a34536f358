package app.epsilon;

import java.util.UUID;

/**
 * One tracked entry: the order it was added in, its entity id, its UUID and its label.
 */
public record EntryRecord(long sequence, int entityId, UUID uuid, String label) {
}
