/*
 * Event holding a validity flag plus allowed and denied sets, stored as unmodifiable copies.
 */
package app.epsilon;

import java.util.Set;

public record FilteredSets(boolean valid, Set allowed, Set denied) implements Event {
    public FilteredSets {
        allowed = Set.copyOf(allowed);
        denied = Set.copyOf(denied);
    }
}
