/*
 * Holds a fixed copy of modifier definitions, sets apart those whose name maps to a known
 * attribute type, and keeps one result built from itself on the first resolve.
 */
package app.epsilon;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class AttributeModifiers {
    /** All definitions as given. */
    private final List definitions;
    /** Definitions paired with their known attribute type. */
    final List bindings;

    private Expirable cache;

    AttributeModifiers(List<ModifierDefinition> definitions) {
        this.definitions = List.copyOf(definitions);

        List<AttributeBinding> bindings = new ArrayList<>();
        for (ModifierDefinition definition : definitions) {
            // Names missing from AttributeType.byName are left out of bindings but stay in
            // definitions, so isEmpty can be false while bindings is empty.
            AttributeType attribute = AttributeType.byName.get(definition.name());
            if (attribute != null) bindings.add(new AttributeBinding(attribute, definition));
        }
        this.bindings = List.copyOf(bindings);
    }

    public boolean isEmpty() {
        return definitions.isEmpty();
    }

    public List getDefinitions() {
        return definitions;
    }

     /**
      * Only the first call runs load, and later calls return the kept result even if given another
      * function; a null result is not kept, so load runs again next time.
      */
     public Expirable resolve(Function<AttributeModifiers, Expirable> load) {
        return (cache == null ? cache = load.apply(this) : cache);
    }
}
