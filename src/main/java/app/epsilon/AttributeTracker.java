package app.epsilon;

import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes.PropertyModifier.Operation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player's attributes as the server last sent them (UPDATE_ATTRIBUTES): each known attribute's
 * base value and modifiers, resolved into AttributeValues and into the movement keys of a branch's
 * AttributeMap. An attribute the server never sent keeps the game's default.
 */
final class AttributeTracker {
    /** The game's default of each attribute, by AttributeType or AttributeKeys. */
    private static final Map<Object, Double> DEFAULTS = defaults();

    private final Map<Object, Double> base = new HashMap<>(DEFAULTS);
    private final Map<Object, List<AttributeModifier>> modifiers = new HashMap<>();

    /** Takes the attributes of the packet whose names are known; a sent attribute replaces its modifiers. */
    void update(List<WrapperPlayServerUpdateAttributes.Property> properties) {
        for (var property : properties) {
            String name = property.getAttribute().toString();
            Object type = AttributeType.byName.containsKey(name) ? AttributeType.byName.get(name)
                    : AttributeKeys.byName.get(name);
            if (type == null) {
                continue;
            }
            List<AttributeModifier> list = new ArrayList<>();
            for (var modifier : property.getModifiers()) {
                list.add(new AttributeModifier(NamespacedId.parse(modifier.getId().toString()),
                        modifier.getAmount(), modifier.getOperation()));
            }
            base.put(type, property.getValue());
            modifiers.put(type, List.copyOf(list));
        }
    }

    /**
     * The value of each attribute: the base plus the added amounts, plus that sum times each
     * base multiplier, then times one plus each total multiplier.
     */
    AttributeValues values() {
        EnumMap<AttributeType, AttributeValue> values = new EnumMap<>(AttributeType.class);
        for (AttributeType type : AttributeType.byId) {
            values.put(type, new AttributeValue(value(type)));
        }
        return new AttributeValues(values);
    }

    /** Sets each attribute's value in a branch's map, under its AttributeKeys or AttributeType key. */
    void fill(AttributeMap map) {
        for (Object type : DEFAULTS.keySet()) {
            map.setValue(type, value(type));
        }
    }

    private double value(Object type) {
        List<AttributeModifier> list = modifiers.getOrDefault(type, List.of());
        double added = base.get(type);
        for (AttributeModifier modifier : list) {
            if (modifier.operation() == Operation.ADDITION) {
                added += modifier.amount();
            }
        }
        double value = added;
        for (AttributeModifier modifier : list) {
            if (modifier.operation() == Operation.MULTIPLY_BASE) {
                value += added * modifier.amount();
            }
        }
        for (AttributeModifier modifier : list) {
            if (modifier.operation() == Operation.MULTIPLY_TOTAL) {
                value *= 1 + modifier.amount();
            }
        }
        return value;
    }

    private static Map<Object, Double> defaults() {
        Map<Object, Double> defaults = new HashMap<>();
        defaults.put(AttributeType.RANGE, 4.5);
        defaults.put(AttributeType.ENTITY_RANGE, 3.0);
        for (AttributeKeys key : AttributeKeys.byName.values()) {
            defaults.put(key, key.defaultValue);
        }
        return Map.copyOf(defaults);
    }
}
