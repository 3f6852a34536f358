/*
 * Expression record that wraps one AimCandidate and adds no behaviour.
 */
package app.epsilon;

public record Holder(AimCandidate inner) implements Expression {
}
