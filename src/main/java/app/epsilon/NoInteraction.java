package app.epsilon;

/**
 * The interaction state when no entity is selected; one shared instance.
 */
public enum NoInteraction implements Marker3 {
    INSTANCE
}
