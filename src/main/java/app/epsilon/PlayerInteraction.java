package app.epsilon;

/**
 * Wraps one PlayerState4 so it can be handed on as an Interaction.
 */
public record PlayerInteraction(PlayerState4 state) implements Interaction {}
