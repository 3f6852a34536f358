package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.InteractionHand;

/**
 * A pending hand action as PlayerData claims it: the hand, the kind of action, the latest position
 * it may be claimed at, and whether it was flagged.
 */
public record HotbarEntry(InteractionHand hand, int kind, int limit, boolean flagged) {
    public boolean isFlagged() {
        return flagged;
    }
}
