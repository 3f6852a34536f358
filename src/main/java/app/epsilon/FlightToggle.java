/*
 * Player action holding one boolean enabled flag, compared by value.
 */
package app.epsilon;

public record FlightToggle(boolean enabled) implements PlayerAction {
}
