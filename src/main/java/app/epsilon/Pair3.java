package app.epsilon;

/**
 * Pairs a key with a slot.
 */
public record Pair3<K, S>(K key, S slot) {
}
