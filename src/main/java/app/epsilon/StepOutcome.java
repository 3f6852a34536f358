package app.epsilon;

/**
 * Контейнер результата шага.
 */
record StepOutcome(
    NodeState nodeState,
    Box box,
    Collider collider,
    BoundingBox axisBox
) {}
