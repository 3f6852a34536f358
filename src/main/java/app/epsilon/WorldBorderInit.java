package app.epsilon;

/**
 * The whole world border at once: centre, a size moving from oldSize to newSize over duration
 * milliseconds, and the portal teleport boundary.
 */
public record WorldBorderInit(double centerX, double centerZ, double oldSize, double newSize, long duration,
                   int portalBoundary) implements Measure {
}
