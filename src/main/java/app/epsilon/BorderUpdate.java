/*
 * Block that carries one Measure value as its only component.
 */
package app.epsilon;

public record BorderUpdate(Measure inner) implements Block {
}
