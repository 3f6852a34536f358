/*
 * Player action holding a single float factor, stored as given.
 */
package app.epsilon;

public record Scale(float factor) implements PlayerAction {
}
