package app.epsilon;

import java.util.List;

/** Sweeps a weighted request through the block grid. */
final class VoxelSweep {
    private VoxelSweep() {
    }

    /** A Weighted request holds no cells to sweep, so it yields no cuts. */
    static List sweepCollisions(ConstraintSolver solver, Weighted request) {
        return List.of();
    }
}
