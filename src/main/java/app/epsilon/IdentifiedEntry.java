package app.epsilon;

import java.util.UUID;

/**
 * The result of picking a slot: the cursor that the menu shows next, and the owner of the value
 * that was chosen, or null when no value was chosen.
 */
public final class IdentifiedEntry {
    final PageCursor entryType;
    final UUID owner;

    IdentifiedEntry(PageCursor entryType, UUID owner) {
        this.entryType = entryType;
        this.owner = owner;
    }
}
