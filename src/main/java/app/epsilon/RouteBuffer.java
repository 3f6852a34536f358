package app.epsilon;

import java.util.Arrays;
import java.util.List;

/**
 * The collision shapes found around a box: count block entries held in parallel arrays (the shape
 * index, the block's shape offset, and the block's x, y and z), and entries, a list of region
 * shapes that are clipped against before the blocks.
 */
final class RouteBuffer {
    int[] keys = new int[8];
    Vec3[] nodes = new Vec3[8];
    int[] depths = new int[8];
    int[] heights = new int[8];
    int[] flags = new int[8];
    int count;
    List entries = List.of();

    /** Appends a block entry; always true, so a collision visit that fills the buffer goes on. */
    boolean add(int key, Vec3 node, int x, int y, int z) {
        if (count == keys.length) {
            int capacity = count * 2;
            keys = Arrays.copyOf(keys, capacity);
            nodes = Arrays.copyOf(nodes, capacity);
            depths = Arrays.copyOf(depths, capacity);
            heights = Arrays.copyOf(heights, capacity);
            flags = Arrays.copyOf(flags, capacity);
        }
        keys[count] = key;
        nodes[count] = node;
        depths[count] = x;
        heights[count] = y;
        flags[count] = z;
        count++;
        return true;
    }

    int size() {
        return count;
    }
}
