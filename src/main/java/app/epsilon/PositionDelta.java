/*
 * An ReplayedAction of x, y, z plus dx and dy, all compared for equality.
 */
package app.epsilon;

public record PositionDelta(int x, int y, int z, int dx, int dy) implements ReplayedAction {
}
