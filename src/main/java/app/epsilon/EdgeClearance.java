package app.epsilon;

import java.util.List;

/**
 * Tests whether a box given by side expressions keeps its lower side below its upper side over
 * the solver's input range. On each axis the sides either never cross (clear), cross for every
 * input (the box cannot exist), or may cross, in which case a cut that keeps them apart is added.
 */
final class EdgeClearance {
    private enum Side { CLEAR, OPEN, CROSSED }

    private EdgeClearance() {
    }

    /** The entity box of the solver's engine: CLIPPED when clear, INFEASIBLE when crossed, else FLIPPED. */
    static ClipResult clearanceOfBounds(ConstraintSolver source, List results) {
        Side worst = Side.CLEAR;
        for (int axis = 0; axis < 3; axis++) {
            Side side = test(source, source.pointAt(axis, false), source.pointAt(axis, true), results);
            worst = side.ordinal() > worst.ordinal() ? side : worst;
        }
        return switch (worst) {
            case CLEAR -> ClipResult.CLIPPED;
            case OPEN -> ClipResult.FLIPPED;
            case CROSSED -> ClipResult.INFEASIBLE;
        };
    }

    /** The pose's box: CLIPPED when clear, REJECTED when crossed, else FLIPPED. */
    static ClipResult clearanceAlongAxis(ConstraintSolver solver, Bundle bundle, ExpressionBox input, List edgeLists) {
        Side worst = Side.CLEAR;
        for (int axis = 0; axis < input.primaries().length; axis++) {
            Side side = test(solver, input.getPrimary(axis), input.getSecondary(axis), edgeLists);
            worst = side.ordinal() > worst.ordinal() ? side : worst;
        }
        return switch (worst) {
            case CLEAR -> ClipResult.CLIPPED;
            case OPEN -> ClipResult.FLIPPED;
            case CROSSED -> ClipResult.REJECTED;
        };
    }

    private static Side test(ConstraintSolver solver, Vector low, Vector high, List cuts) {
        if (solver.lowerOf(low) > solver.upperOf(high)) {
            return Side.CROSSED;
        }
        if (solver.upperOf(low) <= solver.lowerOf(high)) {
            return Side.CLEAR;
        }
        solver.addCut(cuts, Vector.difference(low, high), 0.0, true);
        return Side.OPEN;
    }
}
