package app.epsilon;

/**
 * Wraps one PlayerState4 so it can be handed on as a Marker3.
 */
public record PlayerStateHolder(PlayerState4 state) implements Marker3 {}
