/*
 * Boolean test over three ints; RayTraversal passes each visited cell's coordinates.
 */
package app.epsilon;

@FunctionalInterface
interface IntTriPredicate {
    boolean test(int x, int y, int z);
}
