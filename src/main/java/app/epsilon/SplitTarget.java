package app.epsilon;

/**
 * One target a move splits towards: the shape that ends at it and the curve offset to advance by.
 */
public record SplitTarget(Arc shape, long offset) {
}
