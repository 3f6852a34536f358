/*
 * Record implementing Node that wraps one EdgeScope as its state.
 */
package app.epsilon;

record WrappedState(EdgeScope state) implements Node {
}
