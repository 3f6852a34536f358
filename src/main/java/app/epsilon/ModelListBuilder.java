/*
 * Builds a list by moving the solver engine's pose with a triple's three parts and tracing the
 * solver's snapshot from that pose.
 */
package app.epsilon;

import java.util.List;

final class ModelListBuilder {
  private ModelListBuilder() {
  }

  static List buildList(ConstraintSolver solver, Triple2 triple) {
    ExpressionBox pose = ExpressionBox.transformFrom(solver.getEngine().getPose(), triple.n2(),
        triple.n0(), triple.n1());
    return BeamTracer.collectHitsIn(solver, solver.getSnapshot(), pose, TraceMode.DEFAULT);
  }
}
