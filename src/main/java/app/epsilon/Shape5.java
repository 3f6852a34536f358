package app.epsilon;

/**
 * Sealed: only Placement4 and Square may implement it; others need permits.
 */
public sealed interface Shape5
    permits Placement4, Square {
}
