package app.epsilon;

/**
 * Single flag action; equality and hash depend only on enabled.
 */
public record Toggle3(boolean enabled) implements PlayerAction {
}
