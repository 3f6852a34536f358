/*
 * Maps an integer cell to a long that is compared only for equality.
 */
package app.epsilon;

@FunctionalInterface
interface VoxelFunction {
   long of(int x, int y, int z);
}
