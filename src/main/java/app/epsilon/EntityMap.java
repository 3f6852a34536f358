package app.epsilon;

import java.util.Map;

/**
 * The id map of an EntitySetTable, kept as an unmodifiable copy; a null key or value throws.
 */
public record EntityMap(Map values) {
    public EntityMap(Map values) {
        this.values = Map.copyOf(values);
    }
}
