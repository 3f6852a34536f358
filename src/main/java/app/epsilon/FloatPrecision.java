/*
 * Rounds another Vector's result to float precision, keeping its index.
 */
package app.epsilon;

public record FloatPrecision(Vector inner) implements Vector {
    @Override
    public double evaluate(EvalContext context, Transform2 transform) {
        // The float cast drops precision before widening back: 0.1 becomes 0.10000000149011612.
        return (float) inner.evaluate(context, transform);
    }

    @Override
    public int index() {
        return inner.index();
    }
}
