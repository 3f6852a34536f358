/*
 * Immutable record pairing two SelectorSet values, dirtyFrontiers and dirtyTrigger.
 */
package app.epsilon;

public record BoundsPair(SelectorSet dirtyFrontiers, SelectorSet dirtyTrigger) {
}
