/*
 * Player action wrapping a single Pair6 content, compared by that value.
 */
package app.epsilon;

public record Wrapper5(Pair6 content) implements PlayerAction {
}
