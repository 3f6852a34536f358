/*
 * Block holding two int values, first and second.
 */
package app.epsilon;

public record ViewCenter(int first, int second) implements Block {
}
