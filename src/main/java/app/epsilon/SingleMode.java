/*
 * A Mode carrying one enabled flag, the one-flag counterpart to DualMode.
 */
package app.epsilon;

public record SingleMode(boolean enabled) implements Mode {
}
