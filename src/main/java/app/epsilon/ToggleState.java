/*
 * Pairs a PlayerInfoInterner target with a boolean flag.
 */
package app.epsilon;

public record ToggleState(PlayerInfoInterner target, boolean flag) {}
