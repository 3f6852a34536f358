/*
 * Reads one indexed transform position and adds a fixed offset.
 */
package app.epsilon;

public record IndexedOffset(int index, double offset) implements Vector {
    @Override
    public double evaluate(EvalContext context, Transform2 transform) {
        return transform.position(index) + offset;
    }
}
