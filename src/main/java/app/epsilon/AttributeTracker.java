package app.epsilon;

import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes.PropertyModifier.Operation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The player's attributes as the server last sent them (UPDATE_ATTRIBUTES): each known attribute's
 * base value and modifiers, resolved into AttributeValues. An attribute the server never sent
 * keeps the game's default.
 */
final class AttributeTracker {
    /** The game's default of each attribute. */
    private static final Map<AttributeType, Double> DEFAULTS = Map.of(AttributeType.RANGE, 4.5);

    private final EnumMap<AttributeType, Double> base = new EnumMap<>(DEFAULTS);
    private final EnumMap<AttributeType, List<AttributeModifier>> modifiers = new EnumMap<>(AttributeType.class);

    /** Takes the attributes of the packet whose names are known; a sent attribute replaces its modifiers. */
    void update(List<WrapperPlayServerUpdateAttributes.Property> properties) {
        for (var property : properties) {
            AttributeType type = AttributeType.byName.get(property.getAttribute().toString());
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
            values.put(type, new AttributeValue(value));
        }
        return new AttributeValues(values);
    }
}
