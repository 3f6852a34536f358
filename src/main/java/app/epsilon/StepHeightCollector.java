package app.epsilon;

import java.util.Arrays;

/**
 * Gathers the heights an entity could step up to: each offered shape bound y gives the height
 * y - baseY, kept when it lies above both zero and movedY and at most stepHeight. The step height
 * itself is always a candidate.
 */
final class StepHeightCollector {
    private final double baseY;
    private final float stepHeight;
    private final float movedY;
    private final StepCounter stats;
    private float[] heights = new float[8];
    private int count;

    StepHeightCollector(double baseY, float stepHeight, float movedY, StepCounter stats) {
        this.baseY = baseY;
        this.stepHeight = stepHeight;
        this.movedY = movedY;
        this.stats = stats;
    }

    /**
     * Bounds come in ascending order, so false, once a bound is above the step height, tells the
     * caller to stop offering that shape's bounds.
     */
    boolean offer(double y) {
        stats.addP(1);
        float height = (float) (y - baseY);
        if (height > stepHeight) {
            return false;
        }
        if (height > 0.0F && height > movedY) {
            if (count == heights.length) {
                heights = Arrays.copyOf(heights, count * 2);
            }
            heights[count++] = height;
        }
        return true;
    }

    /** The distinct candidate heights, lowest first. */
    float[] result() {
        float[] all = Arrays.copyOf(heights, count + 1);
        all[count] = stepHeight;
        Arrays.sort(all);
        int distinct = 0;
        for (int i = 0; i < all.length; i++) {
            if (i == 0 || all[i] != all[distinct - 1]) {
                all[distinct++] = all[i];
            }
        }
        return Arrays.copyOf(all, distinct);
    }
}
