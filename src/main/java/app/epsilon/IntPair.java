/*
 * Pair of ints whose matches method compares both components, in order, against given values.
 */
package app.epsilon;

record IntPair(int first, int second) {

    boolean matches(int first, int second) {
        return this.first == first && this.second == second;
    }
}
