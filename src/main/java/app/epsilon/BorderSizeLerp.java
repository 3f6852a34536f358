package app.epsilon;

/**
 * A world-border size moving from oldSize to newSize over duration milliseconds.
 */
public record BorderSizeLerp(double oldSize, double newSize, long duration) implements Measure {
}
