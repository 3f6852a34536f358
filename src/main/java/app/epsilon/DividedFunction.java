/*
 * Scales another Vector's result down by a fixed divisor, keeping its index.
 */
package app.epsilon;

public record DividedFunction(Vector inner, double divisor) implements Vector {
    @Override
    public double evaluate(EvalContext context, Transform2 transform) {
        // Follows IEEE division: a zero divisor yields infinity, or NaN for zero inner.
        return inner.evaluate(context, transform) / divisor;
    }

    @Override
    public int index() {
        return inner.index();
    }
}
