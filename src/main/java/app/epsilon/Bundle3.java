package app.epsilon;

import java.util.List;

/**
 * Контейнер результатов.
 */
record Bundle3(
    BoundingBox2 player,
    List list,
    Box meta,
    MovementState flags,
    Vec3 result
) {}
