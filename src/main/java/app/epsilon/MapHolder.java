/*
 * Wraps an unmodifiable Map.copyOf snapshot, so null keys or values throw.
 */
package app.epsilon;

import java.util.Map;

public record MapHolder(Map map) implements Element, Shape6 {
    public MapHolder(Map map) {
        this.map = Map.copyOf(map);
    }
}
