package app.epsilon;

import java.util.UUID;

/**
 * An Action2 carrying only a UUID; two instances are equal when their UUIDs match.
 */
public record UuidAction(UUID uuid) implements Action2 {
}
