/*
 * Interface for producing a collision for a branch, combining two branches into one, recording an
 * offset for a slot and dimension, resolving a branch against a direction input, and giving access
 * to its step counter.
 */
package app.epsilon;

import java.util.List;

/**
 * Creates and combines {@link PredictionPlayer} branches.
 */
interface NodeFactory {

    StepCollision collisionFor(PredictionPlayer structure);

    PredictionPlayer cloneBranch(PredictionPlayer first, PredictionPlayer second);

    void addOffset(int slot, int dim);

    ResolveSnapshot resolveWithMode(PredictionPlayer structure, DirectionInput clause, PairMode settings);

    WorldResult resolveAll(PredictionPlayer structure, DirectionInput clause, StepMode anchor,
                       PairMode settings, List list);

    StepCounter getWorld();
}
