/*
 * Block naming an index, a count, its owning ChunkColumn and a list of distinct items.
 */
package app.epsilon;

import java.util.LinkedHashSet;
import java.util.List;

public record ChunkLoad(int index, int count, ChunkColumn owner, List items) implements Block {

    public ChunkLoad(int index, int count, ChunkColumn owner) {
        this(index, count, owner, List.of());
    }

    /**
     * Drops repeats while keeping first order, so [a, b, a] becomes [a, b]; the copy is
     * unmodifiable, and a null list or null items throw NullPointerException.
     */
    public ChunkLoad {
        items = List.copyOf(new LinkedHashSet<>(items));
    }
}
