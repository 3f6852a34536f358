package app.epsilon;

/**
 * Pairs a slot with a source; neither is validated here.
 */
public record Binding7(int slot, Vec3 source) implements InteractAction, EntityTarget {
}
