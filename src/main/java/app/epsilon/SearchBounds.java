package app.epsilon;

/**
 * Per-axis lower and upper limits, one element per dimension.
 */
public record SearchBounds(double[] lows, double[] highs) {}
