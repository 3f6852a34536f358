package app.epsilon;

/** The sum of two expressions. */
public record BinaryNode(Vector left, Vector right) implements Vector {
    @Override
    public double evaluate(EvalContext context, Transform2 transform) {
        return left.evaluate(context, transform) + right.evaluate(context, transform);
    }

    @Override
    public int index() {
        return Math.max(left.index(), right.index());
    }
}
