/*
 * Record whose resolve gives its non-null node only while its non-null TimedToken guard matches
 * the session and tick; otherwise it gives null.
 */
package app.epsilon;

import java.util.Objects;
import java.util.UUID;

public record GuardedSource(Node state, TimedToken guard) implements StateSource {
    public GuardedSource {
        Objects.requireNonNull(state);
        Objects.requireNonNull(guard);
    }

    @Override
    public Node resolve(UUID sessionId, long tick, StepCounter counter) {
        return guard.matches(sessionId, tick) ? this.state : null;
    }
}
