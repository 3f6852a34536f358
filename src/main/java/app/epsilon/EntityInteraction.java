package app.epsilon;

/**
 * Wraps a single PathElement so it can be passed wherever an Interaction is expected.
 */
public record EntityInteraction(PathElement element) implements Interaction {}
