package app.epsilon;

import java.util.Arrays;

/**
 * The chain of links a held item went through: the ascending indices at which it was linked on
 * from an earlier depth. EMPTY is a known chain with no links; DEFAULT and NONE stand for a chain
 * that is not known and are the only ones that are not defined. Instances never change.
 */
public final class BlockState {
    public static final BlockState EMPTY = new BlockState(new int[0], true);
    public static final BlockState DEFAULT = new BlockState(new int[0], false);
    public static final BlockState NONE = DEFAULT;
    static final BlockProperty[] PROPERTIES = BlockProperty.values();

    private final int[] points;
    private final boolean defined;

    private BlockState(int[] points, boolean defined) {
        this.points = points;
        this.defined = defined;
    }

    boolean isDefined() {
        return defined;
    }

    /**
     * Links chain b, reached at index to, onto chain a, reached at index from: the result holds a's
     * links, b's links and the link at to when it differs from from. It is defined only when both
     * are. The merged length is charged to the counters.
     */
    static BlockState link(int from, BlockState a, int to, BlockState b, StepCounter counters) {
        int[] merged = Arrays.copyOf(a.points, a.points.length + b.points.length + 1);
        System.arraycopy(b.points, 0, merged, a.points.length, b.points.length);
        int size = a.points.length + b.points.length;
        if (to != from) {
            merged[size++] = to;
        }
        int[] sorted = Arrays.stream(merged, 0, size).sorted().distinct().toArray();
        if (counters != null) {
            counters.addU(sorted.length);
        }
        return new BlockState(sorted, a.defined && b.defined);
    }

    /**
     * The lowest and highest link in [base, limit), or null when there is none.
     */
    int[] boundsIn(int base, int limit) {
        int[] inside = pointsIn(base, limit);
        return inside.length == 0 ? null : new int[]{inside[0], inside[inside.length - 1]};
    }

    /**
     * The links in [base, limit), ascending.
     */
    int[] pointsIn(int base, int limit) {
        return Arrays.stream(points).filter(p -> p >= base && p < limit).toArray();
    }

    /**
     * The hash of the chain, charging one unit per link to the counters.
     */
    int hashWith(StepCounter counters) {
        if (counters != null) {
            counters.addU(points.length);
        }
        return hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof BlockState other && defined == other.defined && Arrays.equals(points, other.points);
    }

    @Override
    public int hashCode() {
        return Hashing.mixHash(Arrays.hashCode(points), defined ? 1 : 0);
    }
}
