package app.epsilon;

import java.util.List;

/**
 * A step result whose emission MoveResolver can defer: the session waits, with this result in
 * its spatial index, until the step's pending sub-steps are known. Deferred while the step still
 * has a StepResult to replay; emitting settles the session and adds its step.
 */
final class EmitResult {
    private final MoveResolver resolver;
    private final PredictionPlayer session;
    private final DirectionInput input;
    private final ConstantLinker solver;
    private final World level;
    private final StepResult result;
    private final boolean sneaking;
    private final boolean clean;
    private final PathCost cost;

    EmitResult(MoveResolver resolver, PredictionPlayer session, DirectionInput input, ConstantLinker solver, World level,
               StepResult result, boolean sneaking, boolean clean, PathCost cost) {
        this.resolver = resolver;
        this.session = session;
        this.input = input;
        this.solver = solver;
        this.level = level;
        this.result = result;
        this.sneaking = sneaking;
        this.clean = clean;
        this.cost = cost;
    }

    boolean isDeferred() {
        return result != null;
    }

    /** Settles the session and adds its step; the session's pending result is cleared. */
    void emitInto(List steps) {
        session.spatialIndex = null;
        session.pendingPath = cost;
        session.physics.sneaking = sneaking;
        resolver.settleStep(session, level);
        steps.add(new BranchStep(session, false, clean));
    }
}
