/*
 * Sealed to DualMode and SingleMode, so switches can be exhaustive.
 */
package app.epsilon;

public sealed interface Mode permits DualMode, SingleMode {
}
