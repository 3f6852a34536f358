package app.epsilon;

import java.util.HashMap;
import java.util.Map;

/**
 * The attribute values of one player (movement speed, gravity, jump strength and the like), by
 * attribute key. An attribute that was never set reads 0. Two maps are equal when they hold the
 * same values.
 */
final class AttributeMap {
    private final PlayerState owner;
    private final Map<Object, Double> values = new HashMap<>();

    AttributeMap(PlayerState owner) {
        this.owner = owner;
    }

    PlayerState owner() {
        return owner;
    }

    double getValue(Object key) {
        return values.getOrDefault(key, 0.0);
    }

    void setValue(Object key, double value) {
        values.put(key, value);
    }

    /** A map of the same owner holding the same values, changed independently of this one. */
    AttributeMap copy() {
        AttributeMap copy = new AttributeMap(owner);
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AttributeMap map && values.equals(map.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
