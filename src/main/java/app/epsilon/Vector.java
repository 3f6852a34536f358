package app.epsilon;

/**
 * A node of an expression over the move being solved: it evaluates to one number for a given
 * context and input position. Leaves are constants, input positions and looked-up values; inner
 * nodes add, subtract, divide, clamp or round them. The static factories build nodes and give the
 * same node under the names their callers use.
 */
public interface Vector {
    double evaluate(EvalContext context, Transform2 transform);

    /**
     * The highest input index this expression reads; a node over several inputs takes the largest
     * of theirs.
     */
    int index();

    static Vector of(double value) {
        return new ConstantFunction(value);
    }

    /** Input position index shifted by offset. */
    static Vector of(int index, double offset) {
        return new IndexedOffset(index, offset);
    }

    /** An expression as it stands: nodes are immutable, so it is its own copy. */
    static Vector of(Vector v) {
        return v;
    }

    static Vector constant(double value) {
        return of(value);
    }

    static Vector splat(double value) {
        return of(value);
    }

    static Vector fromDouble(double value) {
        return of(value);
    }

    static Vector fromFloat(float value) {
        return of(value);
    }

    /** a + b. */
    static Vector add(Vector a, Vector b) {
        return new BinaryNode(a, b);
    }

    static Vector offset(Vector a, Vector b) {
        return add(a, b);
    }

    static Vector combine(Vector a, Vector b) {
        return add(a, b);
    }

    static Vector plus(Vector a, Vector b) {
        return add(a, b);
    }

    /** a - b. */
    static Vector difference(Vector a, Vector b) {
        return new Difference(a, b);
    }

    /** The gap between two values: zero where they meet. */
    static Vector crossing(Vector from, Vector to) {
        return difference(from, to);
    }

    /** v * factor, written as a division by 1 / factor. */
    static Vector multiply(Vector v, double factor) {
        return new DividedFunction(v, 1.0 / factor);
    }

    static Vector scale(Vector v, double factor) {
        return multiply(v, factor);
    }

    /** v moved up by amount when upward is set, else down by it. */
    static Vector shift(Vector v, boolean upward, double amount) {
        return add(v, of(upward ? amount : -amount));
    }

    static Vector shifted(Vector v, boolean upward, double amount) {
        return shift(v, upward, amount);
    }
}
