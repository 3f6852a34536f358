/*
 * A componentless ReplayedAction; every instance equals every other instance.
 */
package app.epsilon;

public record EmptyAction2() implements ReplayedAction {
}
