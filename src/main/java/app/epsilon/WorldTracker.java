package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.InteractionHand;

/**
 * What the translator tracks of one player's world: the world height, the tracked items waiting
 * for the player's data, the player's own entity id and the player's last swing.
 */
final class WorldTracker {
    /** The overworld's height, from y -64 to 320, until the server names another. */
    static final int DEFAULT_HEIGHT = 384;

    /** A swing of the player's own arm: the hand, the frame and where the player stood. */
    record Swing(InteractionHand hand, int frame, Vec3 position) {
    }

    final TrackedHandlers handlers;
    /** The player's own entity id; -1 until the server names it. */
    int entityId = -1;
    private final PlayerContext context;
    private Swing lastSwing;

    WorldTracker(PlayerContext context) {
        this.context = context;
        this.handlers = new TrackedHandlers(context);
    }

    int worldHeight() {
        return DEFAULT_HEIGHT;
    }

    /** Charges the updates of one packet to the session's counts. */
    void countUpdates(int updates) {
        context.stats().add(updates);
    }

    void swing(InteractionHand hand, int frame, Vec3 position) {
        lastSwing = new Swing(hand, frame, position);
    }

    Swing lastSwing() {
        return lastSwing;
    }
}
