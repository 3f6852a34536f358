/*
 * Immutable ChunkColumn array with a seed; equality and hashing ignore the seed.
 */
package app.epsilon;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@EqualsAndHashCode
final class ArrayHolder {
	final ChunkColumn[] elements;
	@EqualsAndHashCode.Exclude
	final int seed;
}
