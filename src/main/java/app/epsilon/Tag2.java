package app.epsilon;

/**
 * How RangeSolver2 found a level's result: no result, an exact root, or the first value left in
 * the bounding set.
 */
public enum Tag2 {
    NONE,
    EXACT,
    BOUND
}
