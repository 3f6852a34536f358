package app.epsilon;

/**
 * A new world-border centre.
 */
public record Pair(double x, double z) implements Measure {
}
