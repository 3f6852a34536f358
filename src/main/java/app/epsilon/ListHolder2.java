package app.epsilon;

import java.util.List;

public record ListHolder2(List items) implements Element, Shape6 {
    public ListHolder2(List items) {
        // Unmodifiable copy; a null list or null element throws NullPointerException.
        this.items = List.copyOf(items);
    }
}
