package app.epsilon;

/**
 * Wraps a single PathElement so it can be passed wherever a Marker3 is expected.
 */
public record PlacedEntityHolder(PathElement element) implements Marker3 {}
