package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.InteractionHand;

/**
 * A use-item packet: the hand, the client's sequence number and its rotation.
 */
public record UseItemAction(InteractionHand hand, int sequence, float yaw, float pitch) implements ReplayedAction {
}
