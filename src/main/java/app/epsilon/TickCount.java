/*
 * A PlayerAction wrapping one int value; equal when the values match.
 */
package app.epsilon;

public record TickCount(int value) implements PlayerAction {
}
