package app.epsilon;

/**
 * The game phase a player's tracked state has reached; DEFAULT until anything sets another.
 */
public enum GameMode2 {
    DEFAULT
}
