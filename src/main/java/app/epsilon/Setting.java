package app.epsilon;

/**
 * A named alert setting and its category (null for none).
 */
public record Setting(String key, Tag category) {
}
