package app.epsilon;

/**
 * The mode a player's tracked state is in; DEFAULT until anything sets another.
 */
public enum Mode4 {
    DEFAULT
}
