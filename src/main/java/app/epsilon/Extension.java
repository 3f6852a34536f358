package app.epsilon;

import java.util.Optional;
import java.util.UUID;

/**
 * What a frontier extends to within a time window: the frontier reached, the window that blocks it
 * (null when not blocked), the part that reaches past the window (null when none), and the
 * extension it was resolved from (null for one made by Frontier.extensions).
 */
record Extension(Extension parent, Frontier target, TimeWindow blocker, Frontier outside) implements Origin {

    /**
     * This extension once the session owns it at tick, or empty when it is blocked or the owner
     * leaves no alternative.
     */
    Optional<Extension> resolve(UUID sessionId, long tick, StepCounter counter) {
        if (blocker != null || target.cursor == null) {
            return Optional.empty();
        }
        Cursor3 owned = target.cursor.seekId(tick, sessionId, counter);
        return owned == null ? Optional.empty()
                : Optional.of(new Extension(this, new Frontier(target.path, target.depth, owned), null, null));
    }
}
