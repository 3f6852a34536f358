/*
 * Player action without components; all Idle2 instances are equal to each other.
 */
package app.epsilon;

public record Idle2() implements PlayerAction {
}
