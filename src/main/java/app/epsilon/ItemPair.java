package app.epsilon;

/**
 * Pairs an enabled flag with a PredictionPlayer and carries no behaviour of its own.
 */
public record ItemPair(boolean enabled, PredictionPlayer shape) {
}
