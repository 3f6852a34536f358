package app.epsilon;

/**
 * A handler that ends an interaction with its target; a null target ends any interaction.
 */
public record Interact(Object target) {
}
