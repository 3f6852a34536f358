package app.epsilon;

/**
 * Контейнер результата шага.
 */
record Outcome2(
    NodeState nodeState,
    Box box,
    Collider collider,
    BoundingBox axisBox
) {}
