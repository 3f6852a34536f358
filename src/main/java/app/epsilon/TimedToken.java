package app.epsilon;

import java.util.UUID;

/**
 * One piece of a slice: the source it covers, and the owner and range it resolved to, both null
 * when it resolved to none.
 */
public record TimedToken(Source source, UUID owner, LongRange range) {
    /** Whether this piece belongs to the session and its range (both ends inclusive) holds tick. */
    boolean matches(UUID sessionId, long tick) {
        return owner != null && owner.equals(sessionId)
            && range != null && tick >= range.start() && tick <= range.end();
    }
}
