package app.epsilon;

/**
 * A world-border size that takes effect at once.
 */
public record Scalar(double size) implements Measure {
}
