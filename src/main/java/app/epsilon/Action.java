/*
 * Sealed marker type; its only implementations are Probe, Binding3 and TrackedKey.
 */
package app.epsilon;

sealed interface Action permits Probe, Binding3, TrackedKey {
}
