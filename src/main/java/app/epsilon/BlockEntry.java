package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's entries for one tick, in the order they arrived, each with the value it carried.
 * Sealed once the tick is complete; a branch replays the entries from its cursor.
 */
final class BlockEntry {
    private final int tick;
    private final List<Object> entries = new ArrayList<>();
    private final List<Integer> values = new ArrayList<>();
    private boolean sealed;

    BlockEntry(int tick) {
        this.tick = tick;
    }

    int tick() {
        return tick;
    }

    /** The entries so far; the list is a read-only view. */
    List getEntries() {
        return java.util.Collections.unmodifiableList(entries);
    }

    void add(Object entry, int value) {
        if (sealed) {
            throw new IllegalStateException("tick " + tick + " is sealed");
        }
        entries.add(entry);
        values.add(value);
    }

    int valueAt(int index) {
        return values.get(index);
    }

    boolean isSealed() {
        return sealed;
    }

    void seal() {
        sealed = true;
    }

    /**
     * The index of the first teleport acknowledgement (an ActionBinding) in [from, to), where a
     * replay must stop to let a position tracker settle the branch; -1 when there is none.
     */
    int lookup(int from, int to) {
        for (int i = Math.max(0, from); i < Math.min(to, entries.size()); i++) {
            if (entries.get(i) instanceof ActionBinding) {
                return i;
            }
        }
        return -1;
    }
}
