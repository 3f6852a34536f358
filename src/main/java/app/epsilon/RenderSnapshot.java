package app.epsilon;

/**
 * A player as it stood before a branch was simulated, so that branches cloned during the
 * simulation can start from it again.
 */
final class RenderSnapshot {
    private final PredictionPlayer player;

    private RenderSnapshot(PredictionPlayer player) {
        this.player = player;
    }

    static RenderSnapshot capture(PredictionPlayer player) {
        return new RenderSnapshot(player.copy());
    }

    /** A fresh copy of the captured player; the template is what the copy replaces. */
    PredictionPlayer restore(PredictionPlayer template) {
        return player.copy();
    }

    /** The captured physics state. */
    NodeState state() {
        return player.physics;
    }
}
