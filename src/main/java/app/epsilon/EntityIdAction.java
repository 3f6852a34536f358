/*
 * An ReplayedAction holding one boxed entityId, which may be null, compared by equals.
 */
package app.epsilon;

public record EntityIdAction(Integer entityId) implements ReplayedAction {
}
