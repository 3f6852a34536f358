package app.epsilon;

/**
 * Which branch a player's data belongs to after an interaction forks the prediction: the original
 * player or the copy; DEFAULT before any fork.
 */
public enum Trigger {
    DEFAULT,
    ORIGINAL,
    COPY
}
