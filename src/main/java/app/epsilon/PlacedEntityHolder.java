package app.epsilon;

/**
 * Wraps a single PlacedEntity so it can be passed wherever a Marker3 is expected.
 */
public record PlacedEntityHolder(PlacedEntity element) implements Marker3 {}
