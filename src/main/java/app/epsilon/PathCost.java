package app.epsilon;

/**
 * The cost of a branch at the end of a step: how far its position lies from the clip point that
 * the client reported, clamped as the clip point clamps it. A fixed cost belongs to a branch
 * whose path was settled by an expansion.
 */
record PathCost(double weight, boolean clean, boolean skipped, boolean fixed, Sidebar snapshot) {

    static PathCost create(NodeState state, Sidebar snapshot, TeleportBatch bounds, ClipBounds clip, boolean clean,
                           boolean skipped) {
        double weight = clip.clampOutside(clip.distanceTo(state.posX, state.posY, state.posZ));
        return new PathCost(weight, clean, skipped, false, snapshot);
    }

    PathCost markFixed() {
        return fixed ? this : new PathCost(weight, clean, skipped, true, snapshot);
    }
}
