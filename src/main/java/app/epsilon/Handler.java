package app.epsilon;

/**
 * An item of MessageQueue: a release of stages, a single alert, or a probe against the stage
 * slots.
 */
public sealed interface Handler permits TrackedKey, Binding3, Probe {
}
