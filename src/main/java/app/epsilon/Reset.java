/*
 * Player action without components; all Reset instances compare equal.
 */
package app.epsilon;

public record Reset() implements PlayerAction {
}
