package app.epsilon;

/**
 * Pairs a long count with a slot.
 */
public record Pair3(long count, Slot2 slot) {
}
