package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumMap;
import java.util.List;
import org.junit.jupiter.api.Test;

class AttributeModifiersTest {
    @Test
    void onlyKnownAttributeNamesAreBound() {
        ModifierDefinition range = new ModifierDefinition("minecraft:block_interaction_range", 0.5, List.of());
        ModifierDefinition unknown = new ModifierDefinition("minecraft:no_such_attribute", 1.0, List.of());
        AttributeModifiers modifiers = new AttributeModifiers(List.of(unknown, range));
        assertEquals(2, modifiers.getDefinitions().size());
        assertEquals(List.of(new AttributeBinding(AttributeType.RANGE, range)), modifiers.bindings);
    }

    @Test
    void valuesAreReadByType() {
        EnumMap<AttributeType, AttributeValue> map = new EnumMap<>(AttributeType.class);
        map.put(AttributeType.RANGE, new AttributeValue(4.5));
        map.put(AttributeType.ENTITY_RANGE, new AttributeValue(3.0));
        AttributeValues values = new AttributeValues(map);
        assertEquals(4.5, values.getValue(AttributeType.RANGE));
        // A copied value is an equal value.
        assertEquals(map.get(AttributeType.RANGE), map.get(AttributeType.RANGE).copy());
    }
}
