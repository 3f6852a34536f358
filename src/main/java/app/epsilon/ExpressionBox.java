package app.epsilon;

/** A box given by expressions: the lower bound (primary) and upper bound (secondary) on each axis. */
record ExpressionBox(Vector[] primaries, Vector[] secondaries) {
    Vector getPrimary(int axis) {
        return primaries[axis];
    }

    Vector getSecondary(int axis) {
        return secondaries[axis];
    }

    Vector minAt(int axis) {
        return primaries[axis];
    }

    Vector maxAt(int axis) {
        return secondaries[axis];
    }

    /** The box widened by amount on every side. */
    ExpressionBox grow(double amount) {
        Vector[] low = new Vector[primaries.length];
        Vector[] high = new Vector[secondaries.length];
        for (int i = 0; i < low.length; i++) {
            low[i] = Vector.shift(primaries[i], false, amount);
        }
        for (int i = 0; i < high.length; i++) {
            high[i] = Vector.shift(secondaries[i], true, amount);
        }
        return new ExpressionBox(low, high);
    }

    /** The base box moved by x, y and z on axes 0, 1 and 2. */
    static ExpressionBox transformFrom(ExpressionBox base, Vector x, Vector y, Vector z) {
        Vector[] moves = {x, y, z};
        Vector[] low = new Vector[base.primaries.length];
        Vector[] high = new Vector[base.secondaries.length];
        for (int i = 0; i < low.length; i++) {
            low[i] = i < moves.length ? Vector.add(base.primaries[i], moves[i]) : base.primaries[i];
        }
        for (int i = 0; i < high.length; i++) {
            high[i] = i < moves.length ? Vector.add(base.secondaries[i], moves[i]) : base.secondaries[i];
        }
        return new ExpressionBox(low, high);
    }
}
