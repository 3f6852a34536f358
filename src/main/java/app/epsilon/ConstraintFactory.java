package app.epsilon;

import java.util.Set;

/**
 * Builds the sensors a search adds when it splits a region by what its points give.
 */
final class ConstraintFactory {
    private ConstraintFactory() {
    }

    /**
     * A sensor that keeps only the points whose position on body is one of positions; total is
     * how many distinct positions the split found in all.
     */
    static Constraint makeCountingFilter(TransformChain body, Set<Transform2> positions, int total) {
        return Constraint.of(true, new KeySetFilter(body, Set.copyOf(positions), total));
    }
}
