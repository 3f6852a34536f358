package app.epsilon;

import java.util.List;

/**
 * Range - две границы и список позиций
 */
record Range3(
    int leftBoundary,
    int rightBoundary,
    List centers
) {}
