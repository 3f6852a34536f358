package app.epsilon;

/** A {@link ModifierDefinition} whose {@link ModifierDefinition#name} is a known {@link AttributeType}. */
record AttributeBinding(AttributeType attribute, ModifierDefinition definition) {}
