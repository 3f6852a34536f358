package app.epsilon;

import java.util.List;

/**
 * Creates and combines {@link Structure} related objects.
 */
interface NodeFactory {

    StepCollision collision(Structure structure);

    Structure merge(Structure first, Structure second);

    void reserve(int slot, int dim);

    Outcome2 outcome(Structure structure, DirectionInput clause, BuildSettings settings);

    BoundedShape shape(Structure structure, DirectionInput clause, BuildAnchor anchor,
                       BuildSettings settings, List list);

    StatCounters world();
}
