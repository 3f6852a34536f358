package app.epsilon;

import java.util.UUID;

/**
 * An ReplayedAction carrying only a UUID; two instances are equal when their UUIDs match.
 */
public record UuidAction(UUID uuid) implements ReplayedAction {
}
