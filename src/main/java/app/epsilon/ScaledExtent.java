package app.epsilon;

/**
 * The Extent of one Bounds at the level last passed to scale, for ClockSync's speed changes.
 * baseline is the extent's tick period (lowB, what Clock configures its TickClocks with) and
 * fineLoss the spacing that Clock.onLoss hands its ThrottleWindows (highB). Read them only after
 * scale.
 */
final class ScaledExtent {
    private final Bounds bounds;
    private Extent extent;

    ScaledExtent(Bounds bounds) {
        this.bounds = bounds;
    }

    /** Recomputes the extent for level; Extent.of throws for a level it rejects. */
    void scale(float level) {
        extent = Extent.of(bounds, level, level);
    }

    long baseline() {
        return extent.lowB();
    }

    long fineLoss() {
        return extent.highB();
    }
}
