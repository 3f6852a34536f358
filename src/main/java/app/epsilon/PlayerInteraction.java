package app.epsilon;

/**
 * Wraps one TrackedPlayer so it can be handed on as an Interaction.
 */
public record PlayerInteraction(TrackedPlayer state) implements Interaction {}
