package app.epsilon;

import java.util.List;

/**
 * A modifier as declared: the attribute given by name, its amount, and an immutable copy of its entries.
 */
public record ModifierDefinition(String name, double amount, List entries) {
    public ModifierDefinition {
        entries = List.copyOf(entries);
    }
}
