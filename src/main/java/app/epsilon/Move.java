package app.epsilon;

/**
 * An effect that WorldAccess.applyEffect applies to a session.
 */
public interface Move {
}
