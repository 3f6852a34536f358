package app.epsilon;

/**
 * The players after a tick was processed and whether the tick was accepted.
 */
public record StateResult(boolean accepted, Pipeline players) {
}
