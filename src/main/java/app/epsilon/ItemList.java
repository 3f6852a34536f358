/*
 * Wraps an unmodifiable List.copyOf snapshot, so later edits to the source list don't show.
 */
package app.epsilon;

import java.util.List;

public record ItemList(List items) implements Element, Shape6 {
    public ItemList(List items) {
        this.items = List.copyOf(items);
    }
}
