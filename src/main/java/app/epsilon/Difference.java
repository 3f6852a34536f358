package app.epsilon;

/** minuend - subtrahend. */
public record Difference(Vector minuend, Vector subtrahend) implements Vector {
    @Override
    public double evaluate(EvalContext context, Transform2 transform) {
        return minuend.evaluate(context, transform) - subtrahend.evaluate(context, transform);
    }

    @Override
    public int index() {
        return Math.max(minuend.index(), subtrahend.index());
    }
}
