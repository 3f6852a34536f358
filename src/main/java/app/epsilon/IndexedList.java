/*
 * Holds an index and a count around an unmodifiable List.copyOf snapshot; a null list or null
 * items throw NullPointerException.
 */
package app.epsilon;

import java.util.List;

public record IndexedList(int index, List items, int count) implements Element {
    public IndexedList(int index, List items, int count) {
        this.index = index;
        this.items = List.copyOf(items);
        this.count = count;
    }
}
