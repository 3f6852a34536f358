/*
 * Holds current and previous maps, a changed set and a dirty flag. Each collection is copied
 * unmodifiably, so a null entry throws NullPointerException.
 */
package app.epsilon;

import java.util.Map;
import java.util.Set;

public record SlotStateDelta(Map current, Map previous, Set changed, boolean dirty) implements Element, Shape6 {
    public SlotStateDelta(Map current, Map previous, Set changed, boolean dirty) {
        this.current = Map.copyOf(current);
        this.previous = Map.copyOf(previous);
        this.changed = Set.copyOf(changed);
        this.dirty = dirty;
    }
}
