package app.epsilon;

import java.util.Arrays;

/**
 * One heightmap of a chunk column, as the packed longs that the chunk packet carries. The array is
 * copied in and out, and two grids are equal when their longs are.
 */
public record Heightmap(long[] data) {
    public Heightmap {
        data = data.clone();
    }

    @Override
    public long[] data() {
        return data.clone();
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Heightmap other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
