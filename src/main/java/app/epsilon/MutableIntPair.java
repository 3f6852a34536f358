/*
 * Holds two ints: the first is fixed at construction, the second stays reassignable.
 */
package app.epsilon;

final class MutableIntPair {
	final int first;
	int second;

	MutableIntPair(int first, int second) {
		this.first = first;
		this.second = second;
	}
}
