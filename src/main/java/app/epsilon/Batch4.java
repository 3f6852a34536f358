package app.epsilon;

import java.util.List;

/**
 * A batch of steps; when trailing is set, the last item is a trailing step that is handled on its
 * own rather than as part of the batch.
 */
public record Batch4(List items, boolean trailing) {

    public boolean hasTrailing() {
        return trailing && !items.isEmpty();
    }
}
