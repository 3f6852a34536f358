/*
 * A PlayerAction carrying only a name; two instances are equal when names match.
 */
package app.epsilon;

public record NamedTarget(String name) implements PlayerAction {
}
