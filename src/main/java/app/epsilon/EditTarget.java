package app.epsilon;

/**
 * Sealed: only EditedBlock and Square may implement it; others need permits.
 */
public sealed interface EditTarget
    permits EditedBlock, Square {
}
