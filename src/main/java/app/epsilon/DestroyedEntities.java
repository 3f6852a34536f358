/*
 * Wraps an unmodifiable List.copyOf snapshot of the given items, so null elements throw.
 */
package app.epsilon;

import java.util.List;

public record DestroyedEntities(List items) implements Element, Shape6 {
    public DestroyedEntities(List items) {
        this.items = List.copyOf(items);
    }
}
