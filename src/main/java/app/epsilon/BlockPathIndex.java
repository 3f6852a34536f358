package app.epsilon;

import java.util.List;

/**
 * A fixed view of the timeline's ticks, as BlockPath.snapshot takes it.
 */
final class BlockPathIndex {
    private final List<BlockEntry> entries;

    BlockPathIndex(List<BlockEntry> entries) {
        this.entries = List.copyOf(entries);
    }

    int count() {
        return entries.size();
    }

    BlockEntry get(int index) {
        return entries.get(index);
    }

    /** The index of the tick, or of the first later tick; count() when every tick is earlier. */
    int indexOf(int tick) {
        return BlockPath.indexOf(entries, tick);
    }
}
