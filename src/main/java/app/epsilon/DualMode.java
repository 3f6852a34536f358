/*
 * A Mode carrying two flags: enabled and visible.
 */
package app.epsilon;

public record DualMode(boolean enabled, boolean visible) implements Mode {
}
