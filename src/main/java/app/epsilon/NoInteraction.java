package app.epsilon;

/**
 * The interaction state when no entity is selected; one shared instance.
 */
public enum NoInteraction implements Interaction {
    INSTANCE
}
