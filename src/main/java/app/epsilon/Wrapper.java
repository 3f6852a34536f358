package app.epsilon;

/**
 * One element of a tracked batch: an update of the client's world.
 */
public record Wrapper(Block value) implements Event {
}
