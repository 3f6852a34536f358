/*
 * Value record of two flags, a Fluid bounds and a version.
 */
package app.epsilon;

public record Snapshot8(boolean dirty, boolean ready, Fluid bounds, int version) {
}
