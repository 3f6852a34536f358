/*
 * Replayed action pairing an AttackKind origin with four edges and a layer.
 */
package app.epsilon;

public record Frame(AttackKind origin, int left, int top, int right, int bottom, int layer) implements ReplayedAction {
}
