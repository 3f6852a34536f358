package app.epsilon;

/**
 * A shape swept through the block grid: its position expressions per axis, whether its cells must
 * be solid, the fixed cell it is anchored to (or null), and whether block hits are allowed.
 */
interface SweepShape {
    Vector[] points();

    boolean requiresSolid();

    int[] fixedCell();

    boolean allowsHits();
}
