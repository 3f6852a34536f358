package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.InteractionHand;

/**
 * An interact-entity packet: the target entity, the hand, the point on the target it was aimed at
 * (null when the packet carries none) and whether the player sneaked.
 */
public record PlaceBlockAction(int entity, InteractionHand hand, Vec3 bounds, boolean sneaking) implements ReplayedAction {
}
