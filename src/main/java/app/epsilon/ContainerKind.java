package app.epsilon;

/**
 * The kind of a LeafElement that holds items; InventoryIndex lists such leaves as typed slots.
 */
public record ContainerKind() {
}
