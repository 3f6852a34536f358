package app.epsilon;

import java.util.HashMap;
import java.util.Map;

/**
 * An entity attribute that the checks read, known by the name the server sends for it.
 */
public enum AttributeType {
    /** How far the player reaches blocks; movement code rounds it up to whole blocks. */
    RANGE("minecraft:block_interaction_range"),
    /** How far the player reaches entities (the world view's look target). */
    ENTITY_RANGE("minecraft:entity_interaction_range");

    /** Every type, indexed by ordinal. */
    static final AttributeType[] byId = values();

    /** Every type by its name; a name no type has maps to null. */
    static final Map<String, AttributeType> byName = new HashMap<>();

    static {
        for (AttributeType type : byId) {
            byName.put(type.key, type);
        }
    }

    private final String key;

    AttributeType(String key) {
        this.key = key;
    }
}
